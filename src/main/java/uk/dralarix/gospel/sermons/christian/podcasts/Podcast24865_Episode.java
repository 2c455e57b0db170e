/*
 * Shows one podcast episode from a shared playlist and drives its playback, download and cache
 * state through two bound services. onStart binds the audio service and the cache service and
 * registers three local broadcast receivers. onStop saves the cache, unbinds whichever services
 * are bound and unregisters the receivers, which resets each bind flag pair for the next start.
 * showTrack fills the header, time and menu state for trackIndex. The receivers, the two service
 * connections and the once-a-second progressUpdater keep the seek bar, status label and play/pause
 * buttons in step with what the services report. Button taps and menu choices end in playTrack,
 * pausePlayback, or calls and intents to the services, all keyed by the shown track's URI.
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
 * The base class's hooks for title, layout, theme colors and ads are overridden below. The
 * overrides marked final cannot be overridden again by subclasses.
 */
public class Podcast24865_Episode extends AndromoActivity {

    /**
     * Index of this podcast among the app's activities, or -1 until onCreate looks it up by class
     * name. It only feeds the analytics category built in showTrack.
     */
    int podcastId = -1;

    /**
     * Playlist index of the episode on screen, or -1 until showTrack accepts an index. It is saved
     * under "Track" in onSaveInstanceState, and getCurrentFileUri, both menus and every receiver
     * compare against it.
     */
    private int trackIndex = -1;

    /**
     * onCreateOptionsMenu reads this to decide whether the share action is pinned to the toolbar
     * or removed from the menu.
     */
    private boolean shareEnabled = true;
    /**
     * Static, so every instance of this activity shares one value. When false, the context menu
     * leaves out its download entries and onPrepareOptionsMenu hides the download, cancel and
     * delete items.
     */
    private static boolean downloadEnabled = true;

    /**
     * Playlist the shown episode comes from. onServiceConnected may replace it with the service's
     * own instance of the same playlist, so current-index changes the service makes are seen here
     * as well.
     */
    private Playlist playlist;
    /**
     * Bound audio service, set only between onServiceConnected and onStop or
     * onServiceDisconnected. Each use checks it for null first, or sits behind a helper such as
     * isPlayingCurrentTrack that is true only when it is set.
     */
    private AudioService audioService;
    /**
     * serviceConnected turns true once the binder yields a service. serviceBindRequested keeps
     * onStart from binding a second time while a bind is pending. onStop clears both after
     * unbinding.
     */
    private boolean serviceConnected;
    private boolean serviceBindRequested;

    /**
     * Set in onCreate, so it exists before onStart registers the receivers with it and before
     * onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is non-null only while registered. onStart creates and registers it when null,
     * and onStop unregisters it and sets it back to null, so every registration has one matching
     * unregistration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Play mode used by the play button and by the context menu's Play entry. onStart replaces the
     * STREAM default with the saved preference on every start, so a changed preference takes
     * effect when the user comes back.
     */
    private PlayMode playerMode = PlayMode.STREAM;

    private AudioCacheService audioCacheService;
    /**
     * cacheBound mirrors the cache connection. cacheStartRequested prevents a second
     * start-and-bind while the first is still pending. onStop clears both.
     */
    private boolean cacheBound;
    private boolean cacheStartRequested;

    /**
     * Views are looked up lazily by the first helper that needs them. onStop clears statusText and
     * seekBar, so both are found again after a restart.
     */
    private TextView statusText;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private SeekBar seekBar;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Phase of the blinking current-time text. The blinker's task shows the text when this is true
     * and hides it when false, then flips the flag.
     */
    private boolean blinkVisible;

    /**
     * Options menu items kept from onCreateOptionsMenu so that later updates can toggle them. They
     * stay null until the menu exists, and every use checks for that.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;

    /**
     * Handler bound to the thread that creates the activity. The cache receiver uses it to post
     * the delayed status reset after a delete.
     */
    private final Handler handler = new Handler();
    /**
     * Color for the control icons and texts, as an Android ARGB int. applyThemeColor replaces it
     * with the toolbar text color or an explicit accent.
     */
    private int statusColor = 0xDFFFFFFF;

    /**
     * Last header color applied by applyThemeColors. Passing -1 there leaves it unchanged.
     */
    private int headerColor;

    /**
     * Static ad gate shared by all instances; shouldShowAds asks it whether ads may show.
     */
    private static AndromoActivity.AdGate adsHelper = new AndromoActivity.AdGate();

    /**
     * Single listener instances, so updatePlayPauseButtons can switch the tap action of the
     * buttons container between play and pause without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24865_activity_title);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adsHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();

        // After the base class's ad setup, a banner is placed in contentAdLayout. A layout without
        // that view passes null to the loader.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    @Override
    public void onBackPressed() {

        // The activity is finished before the default back handling runs. Super still runs
        // afterwards.
        finish();

        super.onBackPressed();
    }

    /**
     * Prefers the cache service's status for the URI and falls back to defaultStatus when the
     * service is unbound or reports NONE. For example, a file the cache reports as DOWNLOADED
     * keeps that label while it plays. A file the cache does not know gets whichever PLAYING or
     * STOPPED default the caller passes.
     */
    private CacheItem.CacheStatus getCacheStatusOrDefault(String uri, CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus status = audioCacheService != null
                ? audioCacheService.getStatus(uri)
                : CacheItem.CacheStatus.NONE;
        return status != CacheItem.CacheStatus.NONE ? status : defaultStatus;
    }

    /**
     * Reset progress bar and current time display to initial state
     */
    private void resetProgress() {
        // The seek bar is looked up again after onStop has cleared it. If the layout has none,
        // only the time text is reset.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Apply the given color to the player controls; -1 takes it from the toolbar theme
     */
    private void applyThemeColor(int color) {
        // -1 selects the theme color: the toolbar theme attribute is resolved and its text color
        // is used. If the attribute resolves to 0, statusColor keeps its previous value, so the
        // views are recolored with the old or default color.
        if (color == -1) {
            int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attr != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                statusColor = color;
            }
        } else {
            statusColor = color;
        }
        // Every target view is optional, and missing ones are skipped. SRC_IN keeps each icon's
        // shape and replaces its color with statusColor.
        ImageView playImageView = findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrentTextView = findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(statusColor);
        }

        TextView statusTextView = findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(statusColor);
        }

        TextView timeTotalTextView = findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(statusColor);
        }

        TextView trackTextView = findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(statusColor);
        }

        TextView dateTextView = findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(statusColor);
        }
    }

    /**
     * newHeaderColor becomes the background of the controls and the header unless it is -1.
     * accentColor is handed to applyThemeColor, where -1 means the color is taken from the toolbar
     * theme.
     */
    @Override
    protected final void applyThemeColors(int newHeaderColor, int accentColor) {

        // -1 keeps the current header background. The accent below is applied either way.
        if (newHeaderColor != -1) {
            headerColor = newHeaderColor;
            LinearLayout streamControlsView = findViewById(R.id.music_controls);
            if (streamControlsView != null) {
                streamControlsView.setBackgroundColor(headerColor);
            }

            LinearLayout headerView = findViewById(R.id.episode_header);
            if (headerView != null) {
                headerView.setBackgroundColor(headerColor);
            }
        }

        applyThemeColor(accentColor);
    }

    /**
     * Set status label text based on cache status
     */
    private void setStatusLabel(CacheItem.CacheStatus status) {
        // The view is looked up again after onStop has cleared it. Callers pass statuses from
        // getCacheStatusOrDefault with a STOPPED default, so a file the cache does not know ends
        // with an empty label.
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            // Stopped and ready states show no label
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = this;

        // onStart and onStop both need the manager, and onCreate runs before either of them.
        broadcastManager = LocalBroadcastManager.getInstance(context);

        setActivityTitle(R.string.Podcast24865_activity_title);

        // Configure music controls
        ViewStub musicControlsStub = this.findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            musicControlsStub.setInflatedId(-1); // Keep the inflated layout's own ID
            View inflatedView = musicControlsStub.inflate();

            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Both buttons get their click listener and open the same context menu on long press, as
        // does the container below. updatePlayPauseButtons later shows only one of the two
        // buttons.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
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

        // Looked up only while still -1, using the fully qualified class name of this podcast's
        // list activity.
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24865");
        }

        // onSaveInstanceState always writes "Track", so a restored bundle carries the saved index,
        // which may be -1.
        if (savedInstanceState != null) {

            // Restore track index
            trackIndex = savedInstanceState.getInt("Track");

            // A track is shown here only when a playlist is already set. Otherwise onStart loads
            // the playlist and shows trackIndex there.
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // With a playlist but no restored index, the index comes from the TRACK_INDEX extra. The
        // playlist is taken again from the playlist manager before the track is shown.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast24865_PlaylistManager.getCurrentPlaylist();

                showTrack(index);
            }
        }

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // While this screen is in front, the hardware volume keys change the music stream even
        // when nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 takes the status color from the toolbar theme. applyThemeColors can override it later
        // with an explicit accent.
        applyThemeColor(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Item ids 11 to 19 are matched by onContextItemSelected: 11 download and play, 12 download,
     * 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Without a
     * bound cache service or a playlist, the menu keeps only its header.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(menu, view, contextMenuInfo);

        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Add appropriate menu items based on playback state
        if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            // The first branch needs a downloadable item with no local copy. An invalid index, a
            // non-downloadable item or an already cached copy goes to the second branch, which
            // offers play, pause and stop.
            if (audioItem != null && audioItem.isDownloadable() && !audioCacheService.hasLocalFile(getCurrentFileUri())) {
                // For streaming files, offer download options
                if (downloadEnabled && isDownloadable(getCurrentFileUri())) {
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }

                // Add cancel download option if download is queued or in progress
                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Offer stream option for streaming files (if not already playing)
                String uri = getCurrentFileUri();
                CacheItem.CacheStatus status = audioCacheService != null
                        ? audioCacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
                // Stream is left out for any active state. For example, a PAUSED or STREAMING file
                // gets no Stream entry, while NONE, QUEUED or CANCELLED do get one.
                boolean showPlayButton = status != CacheItem.CacheStatus.STREAMING &&
                        status != CacheItem.CacheStatus.DOWNLOADING &&
                        status != CacheItem.CacheStatus.DOWNLOADED &&
                        status != CacheItem.CacheStatus.PLAYING &&
                        status != CacheItem.CacheStatus.PAUSED;
                if (showPlayButton) {
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                }

                // Add pause/stop options for streaming files if they're currently playing or
                // paused
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack()
                        && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // For local files, offer play options
                if (audioService == null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {

                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isPlayingCurrentTrack()
                            && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Add common options - show rewind if not at the beginning
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Add delete option for locally cached files
            if (audioCacheService.hasLocalFile(getCurrentFileUri())) {
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Each handled case returns true to consume the selection. Any other id goes to the base
        // class.
        switch (item.getItemId()) {
            case 14: {
                // Stream ignores the preferred play mode. Play (15) uses the mode that onStart
                // read from preferences.
                playTrack(PlayMode.STREAM);
                Analytics.logEvent("Podcast Episode", "Play", "Podcast24865");
                return true;
            }

            case 15: {
                playTrack(this.playerMode);
                Analytics.logEvent("Podcast Episode", "Play", "Podcast24865");
                return true;
            }

            case 16: {

                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            }

            case 17: {
                // Stop is sent only when the bound service holds this playlist. It goes as a STOP
                // action intent to the audio service, not as a call on the binder.
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            case 18: { // CONTEXT_MENU_REWIND

                // Seeks the service to 0 and stores 0 as the saved progress of the playlist's
                // current item, which need not be the shown item. The on-screen bar is reset only
                // when the shown track is the one the service is on.
                if (isServicePlayingPlaylist()) {

                    audioService.seekTo(0);

                    // Save position in cache
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }

            case 19: { // CONTEXT_MENU_DELETE

                // When the cache service is unbound, the same request reaches it as a
                // started-service DELETE intent that carries the URI.
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            }

            case 11: { // CONTEXT_MENU_DOWNLOAD_AND_PLAY
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Create callback intent for when download completes
                        int requestCode = RequestCodes.next();
                        PendingIntent downloadCompleteIntent = Podcast24865.createPlayPendingIntent(
                                this, playlist, trackIndex,
                                audioItem.title, requestCode);

                        // Use AudioCacheService directly with autoplay callback
                        if (audioCacheService != null) {
                            // The pending intent travels with the download request to the cache
                            // service, either by this direct call or as the AUTOPLAY_INTENT extra
                            // in the fallback below.
                            audioCacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true,
                                    downloadCompleteIntent);
                        } else {
                            Intent intent = new Intent(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                    getCurrentFileUri());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                    downloadCompleteIntent);
                            startService(intent);
                        }

                        Analytics.logEvent("Podcast Episode", "Play", "Podcast24865");
                    }
                }
                return true;
            }

            case 12: { // CONTEXT_MENU_DOWNLOAD

                // Use AudioCacheService directly without autoplay
                if (audioCacheService != null) {
                    // Starts the download without autoplay. The unbound fallback states AUTOPLAY
                    // false explicitly.
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                } else {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case 13: { // CONTEXT_MENU_CANCEL_DOWNLOAD

                // Cancel has no intent fallback. With the cache service unbound, the selection is
                // still consumed and nothing is sent.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    /**
     * Keeps four items so that onPrepareOptionsMenu, updateGoToTrackItem and updateMenuItems can
     * toggle them later. findItem returns null for an item the menu resource lacks, and those uses
     * check for null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);

        // Configure share action display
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
            // Removed outright when sharing is off, so later lookups for the share item return
            // null.
            menu.removeItem(R.id.share);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Rewind, stop, download, cancel and delete mirror context menu cases 18, 17, 12, 13 and 19,
     * with the same service calls and intent fallbacks.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.rewind: {
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);

                    // Save position in cache
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }

            // Jumps to the playlist's current index, which the service advances when it shares
            // this playlist instance. A current index of -1 means nothing is current, and a toast
            // says so.
            case R.id.goto_current_track: {
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();

                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }

            case R.id.share: {
                // Without a playlist, the activity title is shared with no URI. With a playlist
                // but no item at trackIndex, the title becomes empty.
                String title = getTitle().toString();
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {

                        title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);

                        // Builds "title (artist, album, date) uri", dropping absent parts. For
                        // example, title T with artist A, no album and a parseable date gives "T
                        // (A, D) uri", where D is the date formatted with abbreviated month. With
                        // only album B, the result is "T (B) uri".
                        if (hasArtist || hasAlbum || hasDate) {

                            title += " (";
                            if (hasArtist) {
                                title += artist;

                                if (hasAlbum) {
                                    title += ", " + album;
                                }

                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        title += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }

                            } else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        title += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date dd = DateParser.parse(date);
                                if (dd != null) {
                                    title += DateUtils.formatDateTime(this, dd.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title += ")";
                        }
                        // The URI is appended after a space whenever a shown item exists, so the
                        // shared text also carries the episode link.
                        title = title + " ";
                        title += audioItem.uri;
                    } else {
                        title = "";
                    }
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // listening_to wraps the assembled title into the plain-text message handed to the
                // chooser of send targets.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);

                return true;
            }

            case R.id.stop: {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            }

            case R.id.download: {
                // Use AudioCacheService directly without autoplay
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                } else {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            }

            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            }

            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Runs before the menu shows and again after each supportInvalidateOptionsMenu, so its rules
     * decide the visibility the user sees. Go-to-current shows when the service holds the same
     * playlist and the playlist's current index is set and differs from the shown one. For
     * example, showing index 2 while the current index is 4 makes it visible.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (this.gotoCurrentTrackItem != null) {

            if (playlist != null && audioService != null) {
                boolean playSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                this.gotoCurrentTrackItem.setVisible(playSamePlaylist && currentTrackIndex != -1 && currentTrackIndex != this.trackIndex);
            } else {
                this.gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Update download-related menu items if download is enabled
        if (!downloadEnabled || audioCacheService == null || playlist == null) {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
            return super.onPrepareOptionsMenu(menu);
        }

        String uri = getCurrentFileUri();
        AudioItem audioItem = playlist.getItem(trackIndex);
        // hasRemoteUri means a downloadable item with no local copy. Download and cancel both
        // require it; delete requires a local copy instead.
        boolean hasRemoteUri = audioItem != null && audioItem.isDownloadable() && !audioCacheService.hasLocalFile(uri);

        if (downloadItem != null) {
            // Show download if not already downloaded and not currently downloading
            boolean showDownload = hasRemoteUri &&
                    isDownloadable(uri);
            downloadItem.setVisible(showDownload);
        }

        if (cancelDownloadItem != null) {
            // Show cancel download only if queued or downloading
            boolean showCancelDownload = hasRemoteUri &&
                    isQueuedOrDownloading(uri);
            cancelDownloadItem.setVisible(showCancelDownload);
        }

        if (deleteItem != null) {
            boolean showDelete = audioItem != null && audioItem.isDownloadable() &&
                    audioCacheService.hasLocalFile(getCurrentFileUri());
            deleteItem.setVisible(showDelete);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs when the activity is brought to the front with a new intent. setIntent makes later
     * getIntent calls in onStart see it. The playlist is swapped only if the manager has one, and
     * a missing TRACK_INDEX leaves the shown track as it is.
     */
    @Override
    public void onNewIntent(Intent intent) {

        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast24865_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Stops the blinker so its task stops toggling the time view once the activity is going
        // away.
        stopBlinking();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the index is saved. On start, the playlist itself is taken again from the playlist
        // manager.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Order matters. The playlist and track are shown first, then the play mode is read, then both
     * services are bound and the receivers registered, and refreshPlayerUi runs last. Binding is
     * asynchronous, so audioService is usually still null here and refreshPlayerUi returns early;
     * onServiceConnected calls it again.
     */
    @Override
    public void onStart() {
        super.onStart();

        Context context = this;

        if (playlist == null) {
            playlist = Podcast24865_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {

            int index = -1;

            // A known trackIndex, as after rotation or a return from another screen, is shown
            // again so the views reflect the current service and cache state.
            if (trackIndex != -1) {
                index = trackIndex;
                showTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);

                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Get current play mode setting
        playerMode = PodcastPreferences.getPlayMode(context);

        // The audio service is only bound here, with BIND_AUTO_CREATE, and not started.
        // startPlaybackService starts it once the user plays something.
        if (!serviceConnected && !serviceBindRequested) {

            serviceBindRequested = true;

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStartRequested) {

            // Start and bind the audio cache service
            cacheStartRequested = true;

            // The cache service is started as well as bound, so it stays alive after onStop
            // unbinds. BIND_IMPORTANT raises its priority while it is bound.
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // When the cache is already bound, the shared audio_cache.dat is selected again and
            // this podcast's cache file is merged into it. The cache connection makes the same two
            // calls when it first connects.
            if (cacheBound && audioCacheService != null) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24865_cache.dat");
            }
        }

        // Registered only while null. onStop unregisters and clears each receiver, so every start
        // registers each one exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        // Runs after the receivers are in place. Without a bound service it only looks up the seek
        // bar and returns.
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        // requestSaveCache runs first, while audioCacheService is still set, because the unbind
        // below nulls it. Both bind flag pairs and the three receivers are then reset, so onStart
        // can bind and register again from scratch.
        super.onStop();

        // Save the cache before disconnecting
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(audioCacheConnection);
            cacheBound = false;
            cacheStartRequested = false;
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

        // Cleared so that progressUpdater stops at its null check and the next lookups find the
        // current views.
        statusText = null;
        seekBar = null;
    }

    /**
     * Show track information in UI.
     */
    private void showTrack(int index) {

        // An index with no item leaves everything unchanged, trackIndex included. Only an accepted
        // index updates trackIndex.
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                this.trackIndex = index;

                String title = audioItem.title;
                String description = audioItem.description;
                String dateText = "";

                // Dates are shown relative to now, with minute resolution and abbreviated units. A
                // date string DateParser cannot read is shown as it is, and an empty one hides the
                // date view.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date d = DateParser.parse(audioItem.date);
                    Date nowDate = new Date();

                    if (d != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(d.getTime(), nowDate.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = audioItem.date;
                    }
                }

                TextView titleTextView = findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(title);
                }

                // Update track count display
                TextView trackTextView = findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // Shown one-based: trackIndex 0 in a 12-item playlist passes 1 and 12 to the
                    // x_of_y string.
                    String message = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(message);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                // Update date display
                TextView dateTextView = findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateText);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                // Update description display
                TextView descriptionTextView = findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    // A null description falls back to the no_description string.
                    descriptionTextView.setText(description != null ? description : getString(R.string.no_description));
                }

                // Update artist display (the artist is always empty, so it stays hidden)
                String artist = "";
                TextView artistHeadingTextView = findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistTextView = findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                String actualUri = audioItem.uri;

                // The status label is updated from the cache before the download bar and progress
                // are handled.
                refreshCacheStatus(actualUri);

                CacheItem.CacheStatus trackCacheStatus = getCacheStatus(actualUri);
                // Stops a bar left over from another track's download from staying visible on this
                // one.
                if (trackCacheStatus != CacheItem.CacheStatus.DOWNLOADING) {
                    // Track is not downloading, hide any active download progress from other tracks
                    hideDownloadProgress();
                }

                // Durations are whole seconds: 95 gives a seek bar maximum of 95000 ms. setMax
                // runs before restoreProgress because setProgress clamps to the current maximum. A
                // duration of 0 or less leaves the old total text and maximum in place.
                if (audioItem.duration > 0) {
                    String duration = TimeFormatter.formatSeconds(audioItem.duration);
                    setTotalTimeText(duration);

                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000); // Convert to milliseconds
                    }

                }

                // Restore progress bar from cache if available
                restoreProgress(actualUri);

                // The newly shown track then drives, in order, go-to-current visibility, the
                // download items, and the play/pause buttons and status taken from the service
                // state.
                updateGoToTrackItem();

                // Update menu items based on current cache status
                updateMenuItems();

                // Update player UI from the service state
                syncWithService();

                // The event category includes the podcast's activity name, looked up with
                // podcastId.
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", audioItem.title);
            }
        }
    }

    /**
     * Start the current track: play it directly, stream it or download it, depending on the item and mode
     */
    private void playTrack(PlayMode mode) {
        // Requires a valid trackIndex. When bound, the service gets this playlist, player type 2
        // and autoplay before any PLAY intent, so the intent's TRACK_INDEX refers to this
        // playlist.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                // Remote items that are not live and are downloadable take one of three routes:
                // play the cached copy, stream it, or download first. Local files and assets take
                // the else branch and play directly.
                if (!audioItem.isLocalFile() && !audioItem.isAsset()) {
                    if (!audioItem.isLiveStream() && audioItem.isDownloadable()) {
                        if (audioCacheService != null) {
                            if (audioCacheService.hasLocalFile(audioItem.uri)) {
                                // Play the cached copy
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                                        null, getApplicationContext(), AudioService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                // The seek bar position is sent as SEEK_TO and also stored in the
                                // cache. Playback then resumes where the bar shows, and the cache
                                // keeps that point.
                                int position = getSeekPosition();
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                                audioCacheService.setProgress(audioItem.uri, position);
                                // The label is STREAMING only when the service is already on this
                                // file and streaming it. Otherwise the cached copy is labelled
                                // PLAYING.
                                setStatusLabel(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isStreaming()
                                        ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                startPlaybackService(intent);
                                return;
                            }

                            if (mode == PlayMode.STREAM) {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                                        null, getApplicationContext(), AudioService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                int position = getSeekPosition();
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                                audioCacheService.setProgress(audioItem.uri, position);
                                // The reverse of the cached case: the label is PLAYING only if the
                                // service is already playing this file from local storage, and
                                // STREAMING otherwise.
                                setStatusLabel(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isPlayingLocalFile()
                                        ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                                startPlaybackService(intent);
                                return;
                            }

                            // Download mode: download first
                            if (isDownloadable(audioItem.uri)) {
                                String uri = audioItem.uri;
                                if (uri != null && uri.length() > 0) {
                                    // The saved progress is stored before the download starts. A
                                    // false return from startDownload shows an error toast, and
                                    // unavailable external storage shows its own toast.
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        audioCacheService.setProgress(audioItem.uri, getSeekPosition());
                                        if (!audioCacheService.startDownload(uri, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        } else {
                            // Reached only for remote downloadable items while the cache service
                            // is not bound.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(audioItem.uri, position);
                    }
                    setStatusLabel(CacheItem.CacheStatus.PLAYING);
                    startPlaybackService(intent);
                }
            }
        }
    }

    /**
     * Does nothing while the cache service is unbound. The cache connection calls it again once
     * bound.
     */
    private void refreshCacheStatus(String uri) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
            setStatusLabel(status);
        }
    }

    /**
     * True shows the pause button and hides play, false the reverse. Taps on the whole buttons
     * container are pointed to the matching action.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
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
     * A null or empty URI never matches, so the "" fallback of getCurrentFileUri never counts as
     * the current file.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri());
    }

    private CacheItem.CacheStatus getCacheStatus(String uri) {
        return audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
    }

    /**
     * True for any status other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, such as NONE,
     * PAUSED or CANCELLED. Always false while the cache service is unbound.
     */
    private boolean isDownloadable(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
    }

    private boolean isDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        return audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * The context menu and onPrepareOptionsMenu use this to offer cancel for queued downloads too.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Pause current playback and update cache status
     */
    private void pausePlayback() {
        // Acts only when the service holds this playlist and sits on the shown track. PAUSED is
        // written to the cache before the PAUSE intent, so the cache already reports it when the
        // service's state broadcast arrives.
        if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {

            // Update cache status to indicate paused state
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
            }

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Update menu item visibility based on whether current track is different from
     * playing track
     */
    private void updateGoToTrackItem() {

        // Visibility changes, and the menu is rebuilt, only when the wanted state differs. That
        // avoids a rebuild on every showTrack call.
        if (gotoCurrentTrackItem != null) {
            boolean wasVisible = gotoCurrentTrackItem.isVisible();
            boolean shouldBeVisible = audioService != null &&
                    trackIndex != -1 &&
                    isServicePlayingPlaylist() &&
                    !isCurrentTrack();

            if (wasVisible != shouldBeVisible) {
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Follows the rules of onPrepareOptionsMenu, except that cancel is shown only while
     * DOWNLOADING and downloadEnabled is not consulted. Each item changes only when its state
     * differs, and one supportInvalidateOptionsMenu then lets onPrepareOptionsMenu recompute the
     * final visibility.
     */
    private void updateMenuItems() {
        // Update download-related options based on cache status
        if (audioCacheService == null || playlist == null) {
            // Items are hidden only if currently visible, so nothing is invalidated when all are
            // already hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                supportInvalidateOptionsMenu();
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                supportInvalidateOptionsMenu();
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                supportInvalidateOptionsMenu();
            }
            return;
        }

        String uri = getCurrentFileUri();
        AudioItem audioItem = playlist.getItem(trackIndex);
        boolean hasRemoteUri = audioItem != null && audioItem.isDownloadable() && !audioCacheService.hasLocalFile(uri);
        boolean needUpdate = false;

        if (downloadItem != null) {
            // Show download if not already downloaded and not currently downloading
            boolean showDownload = hasRemoteUri &&
                    isDownloadable(uri);
            boolean currentState = downloadItem.isVisible();
            if (currentState != showDownload) {
                downloadItem.setVisible(showDownload);
                needUpdate = true;
            }
        }

        if (cancelDownloadItem != null) {
            // Show cancel download only if currently downloading
            boolean showCancelDownload = hasRemoteUri &&
                    isDownloading(uri);
            boolean currentState = cancelDownloadItem.isVisible();
            if (currentState != showCancelDownload) {
                cancelDownloadItem.setVisible(showCancelDownload);
                needUpdate = true;
            }
        }

        if (deleteItem != null) {
            boolean showDelete = audioItem != null && audioItem.isDownloadable() &&
                    audioCacheService.hasLocalFile(getCurrentFileUri());
            boolean currentState = deleteItem.isVisible();
            if (currentState != showDelete) {
                deleteItem.setVisible(showDelete);
                needUpdate = true;
            }
        }

        // Invalidate options menu if any items changed
        if (needUpdate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Check if the shown track is the playlist's current track
     */
    private boolean isCurrentTrack() {

        // Compares with the playlist's own current index. That need not be the service's track
        // when the playlist instance is not shared with the service.
        return playlist != null && playlist.getCurrentIndex() == this.trackIndex;
    }

    /**
     * Check if current activity is playing the same podcast playlist as the service
     */
    private boolean isServicePlayingPlaylist() {

        // Requires only the same playlist, not the same track. Callers that need the track use
        // isPlayingCurrentTrack.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Check if current activity is playing the current track from the same playlist
     */
    private boolean isPlayingCurrentTrack() {

        // Needs both the playlist identity and the service's trackIndex to match. A null service
        // gives false.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == this.trackIndex;
    }

    /**
     * Returns 0 when no seek bar is found, so play intents then seek to the start.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * A stored progress of 0 or less resets the bar and time text to the start.
     */
    private void restoreProgress(String uri) {

        // Nothing changes while the cache service is unbound. A stored 90000 sets the bar to 90000
        // and the time text to TimeFormatter's rendering of it.
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(uri);

            if (progress > 0) {

                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    String text = TimeFormatter.format(progress);
                    setCurrentTimeText(text);
                }
            } else {
                resetProgress();
            }
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }

        // Only hidden. The bar's max and progress stay until the next PROGRESS broadcast sets
        // them.
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void setTotalTimeText(String text) {

        if (timeTotalText == null) {
            timeTotalText = findViewById(R.id.time_total);
        }

        if (timeTotalText != null) {
            timeTotalText.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {

        if (timeCurrentText == null) {
            timeCurrentText = findViewById(R.id.time_current);
        }

        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    private void stopBlinking() {
        // The blinker field is set by its initializer during construction, so it is present for
        // any lifecycle call.
        if (blinker != null) {
            blinker.stop();
        }
    }

    private void startBlinking() {
        // Does nothing until the current-time view has been looked up. After starting, the view is
        // forced visible, and the blinker's task then alternates it.
        if (blinker != null && timeCurrentText != null) {
            blinker.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Simple method to refresh player UI (time, buttons, progress)
     */
    private void refreshPlayerUi() {
        // The seek bar is looked up afresh on each call because onStop clears it. Without a bound
        // service nothing is changed, not even the seek listener.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isSameTrack = false;
        if (isSamePlaylist) {
            if (audioService.trackIndex == trackIndex) {
                isSameTrack = true;

            }
        }

        // Service values are used only when its player is prepared and on this playlist and track.
        // Otherwise the bar shows the progress the cache saved for the shown track.
        boolean isReady = audioService.isPrepared();
        if (isReady && isSameTrack) {
            // The maximum and total time come from the service's duration. A duration of 0 or less
            // shows 0:00.
            seekBar.setMax(audioService.getDuration());

            int position = audioService.getPosition();
            String displayTime;
            if (position > 0) {
                seekBar.setProgress(position);
                displayTime = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
                displayTime = "0:00";
            }
            setCurrentTimeText(displayTime);

            int duration = audioService.getDuration();
            String durationTime = duration > 0 ? TimeFormatter.format(duration) : "0:00";
            setTotalTimeText(durationTime);

            if (audioService.isPlaying()) {
                // The updater is scheduled only while playing. It then reposts itself every 1000
                // ms until playback stops.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;

            if (audioCacheService != null && audioItem != null) {
                int progress = audioCacheService.getProgress(audioItem.uri);

                if (progress > 0) {
                    seekBar.setProgress(progress);
                    String displayTime = TimeFormatter.format(progress);
                    setCurrentTimeText(displayTime);

                } else {
                    seekBar.setProgress(0);
                    resetProgress();
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // Each refresh replaces the previous listener. Only user drags act. The service seeks only
        // when it is on this track, but the time text and the cache progress of the shown track
        // update either way, so a drag on a track that is not playing sets its resume point.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean isSameTrack = audioService.trackIndex == trackIndex;

                    if (isSamePlaylist && isSameTrack) {
                        audioService.seekTo(progress);
                    }
                    String displayTime = TimeFormatter.format(progress);
                    setCurrentTimeText(displayTime);

                    // Save progress in cache
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFileUri(), progress);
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

        // Update play/pause buttons
        updatePlayPauseButtons(audioService.isPlaying() && isSameTrack);
    }

    /**
     * Get current file URI for cache operations
     */
    private String getCurrentFileUri() {

        // Falls back to "" when there is no playlist or no item at trackIndex. The URI comparisons
        // elsewhere reject empty strings.
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            return audioItem != null ? audioItem.uri : "";
        }
        return "";
    }

    /**
     * The service is started before binding so that it keeps playing after onStop unbinds. If not
     * yet connected, onServiceConnected refreshes the UI; otherwise the UI is refreshed right
     * away.
     */
    private void startPlaybackService(Intent intent) {
        startService(intent);

        if (!serviceConnected) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Already connected to service, refresh UI
            refreshPlayerUi();
        }
    }

    /**
     * Skips ids the menu already holds, so no entry appears twice.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleRes) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleRes);
        }
    }

    /**
     * Lazy lookup that also restores the reference after onStop cleared it. It returns null when
     * the layout has no seek bar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Handles the audio service's broadcasts. Each update applies only when it concerns this
     * playlist or the shown file.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // A state update counts only for player type 2 with an item in the broadcast. The
            // playlist's current index must also be the shown track, and its current item must
            // match the broadcast item.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // Only update UI if this is for our current playlist and track
                if (playerType == 2 && playlist != null && audioItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioItem.isSameAs(playlist.getCurrentItem())) {

                    // Enum valueOf throws for a null or unknown name, so the STATE extra has to be
                    // a PlaybackState constant name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    // Update the play/pause buttons based on the service state
                    AudioService.PlaybackState valueOf = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(valueOf == AudioService.PlaybackState.Playing);
                    CacheItem.CacheStatus cacheStatus;
                    // Playing refreshes the bar and schedules the updater. Paused stops blinking.
                    // Stopped resets progress. Preparing shows buffering only for a downloadable
                    // item with no cached copy.
                    if (state == AudioService.PlaybackState.Playing) {
                        refreshPlayerUi();
                        startBlinking();
                        cacheStatus = getCacheStatusOrDefault(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
                        setStatusLabel(cacheStatus);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        cacheStatus = CacheItem.CacheStatus.PAUSED;
                        setStatusLabel(cacheStatus);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        cacheStatus = getCacheStatusOrDefault(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
                        setStatusLabel(cacheStatus);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable()) {
                                if (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Update go-to-track menu item visibility for playback state changes
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        updateGoToTrackItem();
                    }
                } else {
                    // State change is for another player or track, reset the player UI
                    resetProgress();
                    // Any state change for another player, playlist or track resets this screen's
                    // bar and time, shows the play button and starts blinking.
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Update UI with position changes
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Position updates are matched by file URI rather than by index. Each one is also
                // stored as the cache's resume point for that file.
                if (isCurrentFile(uri)) {
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);

                        String displayTime = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(displayTime);
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(uri, seekPosition);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do in activity
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {

                // Only a broadcast for this playlist counts. A missing extra gives -1.
                int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // An index with no item makes showTrack leave the screen unchanged.
                if (isServicePlayingPlaylist() && newTrackIndex != Podcast24865_Episode.this.trackIndex) {
                    // Track has changed, show the new track
                    showTrack(newTrackIndex);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {

                // Errors are shown only while the service is bound, using the cache ERROR label.
                if (audioService != null) {
                    CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.ERROR;
                    setStatusLabel(cacheStatus);
                }
            }
        }
    }

    /**
     * Self-rescheduling task started by refreshPlayerUi. It moves the bar only for the shown track
     * and reposts every 1000 ms only while the service plays, so a pause ends the loop after one
     * last update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            // The seek bar is cleared in onStop
            if (seekBar == null) {
                return;
            }

            // Update progress when playing current track from service
            if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {

                boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean isSameTrack = (audioService.trackIndex == trackIndex);

                if (isSamePlaylist && isSameTrack) {

                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        String text = TimeFormatter.format(position);
                        setCurrentTimeText(text);
                    } else {
                        seekBar.setProgress(0);
                        resetProgress();
                    }
                }

                // Continue updating UI while playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Each branch acts only when the broadcast's URI matches the shown track. For LOADED, the
     * cache file name must be one of the two files this activity selects.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                // Cache has been loaded, update menu items
                filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24865_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Download has started, update visibility of menu items
                filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri())) {
                    updateMenuItems();
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                // Only handle if this download is for the current episode
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateMenuItems();

                    // Update status to downloaded first
                    setStatusLabel(CacheItem.CacheStatus.DOWNLOADED);

                    // Update cache status
                    if (audioCacheService != null && playlist != null) {
                        // -1 marks that no audio service is on this track. Then only the status is written
                        // and the stored progress is kept.
                        int currentPosition = -1;
                        if (isPlayingCurrentTrack()) {
                            currentPosition = audioService.getPosition();
                        }
                        if (currentPosition != -1) {
                            audioCacheService.setProgressWithStatus(filename, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(filename, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri())) {

                    // A temporary "deleted" text is shown. After 4500 ms the label is set again
                    // from the playback or cache state, and the menu items are refreshed.
                    setStatusText(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            // Set status label based on current playback state
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusLabel(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusLabel(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        // Neither playing nor paused: show current cache status
                                        setStatusLabel(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                } else {
                                    // No audio service: get current cache status
                                    if (audioCacheService != null) {
                                        CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentFileUri());
                                        setStatusLabel(status);
                                    }
                                }

                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast24865_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri())) {
                    setStatusLabel(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri())) {
                    // A non-empty message from the broadcast is shown through the error_message
                    // string. Otherwise the generic ERROR label is used.
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusLabel(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Update status display for the current file
                filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri())) {
                    String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");

                    if (statusName != null) {
                        // valueOf throws for a name that is not a CacheStatus constant.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                        setStatusLabel(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Follows the downloader's progress, cancel and error broadcasts for the shown track's URI.
     * The download bar and status text are updated here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String fromUri;
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {

                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    long bytesLoaded = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

                    // With a known total, both byte counts are converted to progress units for the
                    // bar. An unknown total, sent as 0, shows only the loaded byte count. Every
                    // progress broadcast also re-evaluates the menu items, which change only on a
                    // state difference.
                    if (totalBytes > 0) {
                        String progressText = TimeFormatter.formatProgress(context,
                                bytesLoaded, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(progressText);

                        int progress = TimeFormatter.toProgressUnits(bytesLoaded);
                        int max = TimeFormatter.toProgressUnits(totalBytes);

                        // Update shared download progress bar
                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);

                            // Hide progress bar when download is complete
                            downloadProgress.setVisibility(progress >= max ? View.GONE : View.VISIBLE);
                        }
                    } else {
                        String progressText = TimeFormatter.formatProgress(context,
                                bytesLoaded, context.getString(R.string.downloading_x_bytesize));
                        setStatusText(progressText);
                    }
                    updateMenuItems();
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {

                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatusLabel(CacheItem.CacheStatus.CANCELLED);

                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {

                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {

                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusLabel(CacheItem.CacheStatus.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // serviceRef is read from the binder. If it yields null, the connection is not marked
            // as connected and nothing is updated.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            if (audioService == null) {
                return;
            }

            serviceConnected = true;
            refreshPlayerUi();

            // With a playlist, the service's instance is adopted when it is the same playlist, so
            // both share the current index. Otherwise this playlist is handed to the service only
            // when the service is idle (not preparing, playing or paused) or has no playlist, so
            // other ongoing playback is left in place.
            if (playlist != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's instance of the same playlist
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
                            && servicePlaylist.playbackState != AudioService.PlaybackState.Playing
                            && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {

                        audioService.setPlaylist(playlist);

                        audioService.playerType = 2;
                    }
                } else {
                    // Service playlist is null or empty
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                supportInvalidateOptionsMenu();

                // If the shown track is the service's paused item, blinking stops.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == AudioService.PlaybackState.Paused) {

                    AudioItem playlistAudioItem = playlist.getCurrentItem();

                    if (playlistAudioItem != null && playlistAudioItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            } else {
                // Without a playlist, the service's playlist is taken only if it has items, type
                // 2, and an owner matching this class. The match is by exact activity class name
                // or by the class name containing the owner name. Its current track is then shown.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {

                        String activityClassName = Podcast24865_Episode.this.getClass().getName();

                        if (activityClassName.equals(servicePlaylist.activityClassName) || activityClassName.contains(servicePlaylist.ownerName)) {

                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Android calls this when the service is lost, not on unbindService. onStop clears the
        // same fields itself.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // Selects the shared audio_cache.dat first and then merges this podcast's file into
            // it, the same order onStart uses when already bound.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            // cacheBound is set even when the binder yields no service, so onStop still unbinds.
            cacheBound = true;

            if (audioCacheService != null) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24865_cache.dat");

                // Update cache status for the currently selected track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        refreshCacheStatus(audioItem.uri);

                        boolean isCurrentTrack = (audioService != null &&
                                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex);
                        // Progress is restored from the cache only when the service is not on this
                        // track. Otherwise the service position drives the bar.
                        if (!isCurrentTrack) {
                            // Restore progress from the cache
                            restoreProgress(audioItem.uri);
                        }
                    }
                    // Runs once the cache is loaded, so the download items reflect the shown
                    // track's cached state.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Sync UI with the audio service's playback state
     */
    private void syncWithService() {
        // The buttons follow the service's playing state without checking that it is on the shown
        // track. The status follows the same per-state rules as the STATE_CHANGED broadcast, and
        // Preparing leaves the label alone unless buffering applies.
        if (audioService == null) {
            return;
        }

        updatePlayPauseButtons(audioService.isPlaying());
        // Sync cache status with audio service state
        if (audioService != null) {
            CacheItem.CacheStatus newStatus = null;
            boolean startBlinking = false;
            boolean stopBlinking = false;

            AudioService.PlaybackState state = audioService.getState();

            if (state == AudioService.PlaybackState.Playing) {
                newStatus = getCacheStatusOrDefault(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
                startBlinking = true;
                refreshPlayerUi();
            } else if (state == AudioService.PlaybackState.Paused) {
                newStatus = CacheItem.CacheStatus.PAUSED;
                stopBlinking = true;
            } else if (state == AudioService.PlaybackState.Stopped) {
                newStatus = getCacheStatusOrDefault(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
                startBlinking = true;
                resetProgress();
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlinking = true;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable()) {
                        if (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri)) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }

            // Sync blinking state
            if (startBlinking) {
                startBlinking();
            } else if (stopBlinking) {
                stopBlinking();
            }

            // Apply status change
            if (newStatus != null) {
                setStatusLabel(newStatus);
            }
        }
    }

    /**
     * Used for the play button and for container taps: plays with the preferred mode and logs a
     * Play event.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            playTrack(playerMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24865");
        }
    }

    /**
     * Pauses only when the service is on the shown track, as pausePlayback checks.
     */
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    // Toggles the current time's visibility on each tick
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Ticks do nothing until timeCurrentText has been looked up, and the phase flag flips
            // only when the view exists.
            if (timeCurrentText != null) {
                if (blinkVisible) {
                    timeCurrentText.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
}
