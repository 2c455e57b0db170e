/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel, delete or share it. In onStart the activity binds to AudioService for
 * playback and to AudioCacheService for cached files and saved positions, and registers three
 * local broadcast receivers for player state, download progress and cache events; onStop undoes
 * all of this. The playlist comes from Podcast39671_PlaylistManager or from the bound player, and
 * trackIndex selects the shown item. loadTrack fills the views, and most later updates first
 * compare an incoming URI with that item's URI. Playback requests go to the service as intents,
 * and the menus are rebuilt from the cache status of the current file.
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

/**
 * Overrides the base activity's hooks for title, layout, ads and theme colours. The playback and
 * cache state it works on lives in fields declared further down, after the receiver classes.
 */
public class Podcast39671_Episode extends AndromoActivity {
    /**
     * Index of this screen in the app's activity list. -1 means not yet resolved; onCreate looks
     * it up once, and loadTrack uses it to name the analytics event.
     */
    int prefId = -1;

    /**
     * Set once cacheConnection reports a connection, and cleared in onStop after unbinding.
     * Together with cacheBindPending it keeps onStart from binding the cache service twice.
     */
    private boolean cacheBound;
    /**
     * Raised just before bindService is called for the cache service, so a second onStart before
     * the connection arrives does not issue another bind. onStop clears it only when the bind had
     * completed.
     */
    private boolean cacheBindPending;
    /**
     * Playlist index of the episode on screen; -1 means none is loaded yet. Only loadTrack assigns
     * it, and only after the playlist returned an item for the index. onSaveInstanceState stores
     * it under "Track" so onCreate can reload the same episode.
     */
    private int trackIndex = -1;
    /**
     * When true, onCreateOptionsMenu keeps the share action and pins it to the toolbar; when
     * false, it removes that item from the inflated menu.
     */
    private boolean shareEnabled = true;
    /**
     * Mode used by the play button and the context-menu Play item. It is read again from
     * PodcastPreferences on every onStart, so a changed preference takes effect when the user
     * comes back to this screen.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Obtained in onCreate and used in onStart and onStop to register and unregister the three
     * in-process receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Runs the delayed status refresh that follows a DELETED broadcast on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Static, so every instance of this screen shares one gate when deciding whether ads may be
     * shown.
     */
    private static AdGate adGate = new AdGate();
    /**
     * Tint for the play and pause icons and the header texts. applyThemeColor replaces this
     * starting value when a colour is passed in or can be read from the toolbar theme.
     */
    private int tintColor = 0xdfffffff;

    // Enables the download entries in the menus
    private static boolean downloadsEnabled = true;

    /**
     * Starts the shown episode in the mode read from preferences, then records an analytics event.
     * The event is logged even when playEpisode returns early without playing.
     */
    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playEpisode(playMode);

            Analytics.logEvent("Podcast Episode", "Play", "Podcast39671");
        }
    }

    /**
     * Pauses only when the service is on this playlist at this track; pausePlayback ignores the
     * click otherwise.
     */
    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Kept as fields so setPlayPauseVisible can point the shared buttons view at whichever action
     * matches the current state, without creating new listeners.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * -1 means no header colour was supplied, so the control strip and header keep their current
     * background. colorOnPrimary is passed on either way, and applyThemeColor handles its own -1
     * case.
     */
    @Override
    protected final void applyThemeColors(int color, int colorOnPrimary) {
        if (color != -1) {
            headerColor = color;

            // Both views are looked up by id each time, and each may be missing from the layout,
            // so either one is only painted when found.
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(headerColor);
            }

            ll = (LinearLayout) findViewById(R.id.episode_header);
            if (ll != null) {
                ll.setBackgroundColor(headerColor);
            }
        }

        applyThemeColor(colorOnPrimary);
    }

    /**
     * Picks the tint and applies it to the play and pause icons and to the five header texts. With
     * -1 the text colour comes from the toolbar theme; if that theme attribute resolves to 0,
     * tintColor keeps its previous value, which on first use is the field's starting value.
     */
    private void applyThemeColor(int colorOnPrimary) {
        // No color given: derive it from the toolbar theme
        if (colorOnPrimary == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                colorOnPrimary = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                tintColor = colorOnPrimary;
            }
        } else {
            tintColor = colorOnPrimary;
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            // SRC_IN keeps the icon's shape but replaces every visible pixel with tintColor, so
            // the buttons match the text colour.
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }

        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }

        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }

        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
    }

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast39671_activity_title);
    }

    /**
     * Asks the shared gate with the fixed key "none"; what the gate decides for that key is not
     * defined in this class.
     */
    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected final boolean isHomeActivity() {
        // Reports this screen as a home activity to the base class.
        return true;
    }

    /**
     * Runs the base ad loading first, then also fills the banner slot inside the content area.
     * onCreate loads the same banner slot directly.
     */
    @Override
    public final void loadAds() {
        super.loadAds();

        LinearLayout llContentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, llContentAdLayout);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * finish() is called before the base handling, so the activity closes even if the base class
     * would otherwise do something different on Back.
     */
    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    /**
     * Handles the context menu built in onCreateContextMenu. Its ids are 11 download and play, 12
     * download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind and 19 delete. Every
     * handled id returns true, even when its guard skips the action.
     */
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 14:
                // The Stream item forces streaming whatever the saved play mode is, unlike the
                // Play item (15), which uses playMode.
                playEpisode(PlayMode.STREAM);
                Analytics.logEvent("Podcast Episode", "Play", "Podcast39671");
                return true;
            case 16:
                if (isPlayingThisTrack())
                    pausePlayback();
                return true;
            case 17:
                // Stop is sent as a STOP intent to AudioService, and only when the service holds
                // this same playlist, so another podcast's playback is not stopped.
                if (isPlayerOnPlaylist()) {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                // Rewind seeks the service to 0 and clears the saved position of the playlist's
                // current item. The seek bar is reset only when that current item is also the
                // shown track, so rewinding from another episode's page leaves this page's bar as
                // it was.
                if (isPlayerOnPlaylist()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if ((getSeekBar() != null) && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 15:
                playEpisode(playMode);
                Analytics.logEvent("Podcast Episode", "Play", "Podcast39671");
                return true;
            case 12:
                // With the cache service bound the download is requested directly; otherwise a
                // DOWNLOAD intent starts the service with the URI and AUTOPLAY set to false.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                } else {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 11:
                if (playlist != null) {
                    // Download and play: builds a pending intent that can reopen playback of this
                    // track, using a fresh request code from RequestCodes so it does not overwrite
                    // a pending intent made earlier with another code.
                    AudioItem currentItem = playlist.getItem(trackIndex);

                    if (currentItem != null) {
                        int requestCode = RequestCodes.next();
                        PendingIntent pi = Podcast39671.buildPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);

                        // The pending intent goes to the cache service either through the direct
                        // call or as the AUTOPLAY_INTENT extra, together with AUTOPLAY set to
                        // true.
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, pi);
                        } else {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pi);
                            startService(intent);
                        }

                        Analytics.logEvent("Podcast Episode", "Play", "Podcast39671");
                    }
                }
                return true;
            case 13:
                // Cancel has no intent fallback; when the cache service is not bound the selection
                // is consumed and nothing happens.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case 19:
                // Delete uses the same two routes as download: a direct call when bound, otherwise
                // a DELETE intent that starts the cache service.
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the views that do not depend on the services: the inflated control strip, button
     * listeners and context menus, the saved or requested track, the banner, the volume stream and
     * the tint. Binding and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set activity title
        setActivityTitle(R.string.Podcast39671_activity_title);

        // Inflate music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            // Swaps the stub's layout for the episode controls before inflating it. An inflated id
            // of -1 tells ViewStub not to assign a new id, so the inflated root keeps the id from
            // its own layout.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);

            // If inflation produced no view, the stub is hidden so it takes no space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play & Pause buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the buttons for a context menu makes a long press open the menu built in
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

        if (prefId == -1)
            prefId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39671");

        if (savedInstanceState != null) {
            // getInt returns 0 when "Track" is absent, so a bundle without the key selects the
            // first track, not -1.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1)
                loadTrack(trackIndex);
        }

        // Without a restored index, the TRACK_INDEX extra of the launching intent chooses the
        // episode and the playlist is taken from the manager. The local trackIndex shadows the
        // field; the field changes only inside loadTrack.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast39671_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        LinearLayout llContentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, llContentAdLayout);

        // Set volume control for music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply tint color from the toolbar theme
        applyThemeColor(-1);
    }

    /**
     * Builds the long-press menu for the play, pause and buttons views. Entries are added only
     * when both the cache service and the playlist are available; otherwise the menu has just its
     * header title.
     */
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            // Remote and not yet cached: offer download, cancel and stream according to the file's
            // cache status, plus pause and stop when the service is on this track.
            if (item != null && item.isRemote()) {
                if (!audioCacheService.isCached(getCurrentFileUri())) {
                    // Download items require the static switch and a status other than QUEUED,
                    // DOWNLOADING, DOWNLOADED or PLAYING.
                    if (downloadsEnabled && canStartDownload(getCurrentFileUri())) {
                        addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                    }

                    if (isQueuedOrDownloading(getCurrentFileUri())) {
                        addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    String currentFileUri = getCurrentFileUri();
                    boolean showStream = false;

                    // Stream is hidden while the file is streaming, downloading, downloaded,
                    // playing or paused. Any other status, including NONE for an unknown file,
                    // shows it.
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(currentFileUri);

                        if (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING
                                && status != CacheItem.CacheStatus.PAUSED) {
                            showStream = true;
                        }
                    }

                    if (showStream) {
                        addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                    }

                    if (isPlayingThisTrack() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    }

                    // Stop is offered while this track is playing or paused, but not when it is
                    // stopped.
                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (audioService != null) {
                        if (!isPlayingThisTrack() || !audioService.isPlaying())
                            addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);

                        if (isPlayingThisTrack() && audioService.isPlaying())
                            addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);

                        if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                            addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                    } else {
                        if (!isPlayingThisTrack() || !audioService.isPlaying())
                            addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                }
            } else {
                if (audioService != null) {
                    if (!isPlayingThisTrack() || !audioService.isPlaying())
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);

                    if (isPlayingThisTrack() && audioService.isPlaying())
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);

                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                } else {
                    if (!isPlayingThisTrack() || !audioService.isPlaying())
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
            }

            // Rewind only appears once the bar has moved past 0, so there is something to rewind.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is offered for any file the cache holds, whether or not the item is remote.
            if (audioCacheService.isCached(getCurrentFileUri())) {
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds an entry only if the id is not present yet, so ids added by the base class or by an
     * earlier branch are not duplicated.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleResId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleResId);
        }
    }

    /**
     * Inflates the episode menu and keeps references to the four items whose visibility changes at
     * run time. Those references stay null until this runs, and onPrepareOptionsMenu,
     * updateMenuItems and updateGoToTrackItem all check for that.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Share is pinned to the toolbar with its own icon when enabled, and removed from the menu
        // otherwise.
        if (shareEnabled) {
            // Set up "share" menu item
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The base class finishes building the menu from the same inflater.
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer so it no longer touches the time view after the activity is
        // destroyed.
        stopBlink();
        super.onDestroy();
    }

    /**
     * A new launch intent can switch both the playlist and the track without recreating the
     * screen. The playlist is replaced only when the manager has one, and the track only when
     * TRACK_INDEX is present.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist intentPlaylist = Podcast39671_PlaylistManager.getCurrentPlaylist();
            if (intentPlaylist != null) {
                playlist = intentPlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    /**
     * Mirrors the context-menu actions for the toolbar items, adding preferences, go to current
     * track and share. Ids not handled here fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Cancel, like its context-menu twin, only acts when the cache service is bound.
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }

                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }

                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                } else {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                return true;
            // Jumps to the playlist's current index, which follows the playing track when the
            // service shares this playlist. A toast explains why nothing happens when there is no
            // current index or no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();

                    if (currentTrackIndex != -1) {
                        loadTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return true;
            case R.id.stop:
                if (isPlayerOnPlaylist()) {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            // Same rewind steps as context item 18: seek, clear the current item's saved position,
            // and reset the bar only when the shown track is the one playing.
            case R.id.rewind:
                if (isPlayerOnPlaylist()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if ((getSeekBar() != null) && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;
            // Builds the shared text from the track title, up to two of artist, album and date in
            // parentheses, and the item URI. For title "T", artist "A" and album "B" the text is
            // "T (A, B) <uri>"; with only a parseable date it is "T (<short date>) <uri>".
            case R.id.share: {
                String shareText = "";
                String currentTitleString = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        String trackTitle = audioItem.title;

                        // Try to create some more detailed text
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String releaseDateString = audioItem.date;
                        boolean hasArtist = ((artist != null) && (artist.length() > 0));
                        boolean hasAlbum = ((album != null) && (album.length() > 0));
                        boolean hasReleaseDate = ((releaseDateString != null) && (releaseDateString.length() > 0));

                        if (hasArtist || hasAlbum || hasReleaseDate) {
                            String additionalInfo = trackTitle + " (";

                            if (hasArtist) {
                                additionalInfo += artist;

                                if (hasAlbum)
                                    additionalInfo += (", " + album);

                                // The date is printed only when it parses; the abbreviated
                                // date-only format leaves out the time of day.
                                if (hasReleaseDate) {
                                    Date releaseDate = DateParser.parse(releaseDateString);

                                    if (releaseDate != null) {
                                        additionalInfo += (", " + DateUtils.formatDateTime(this, releaseDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                    }
                                }
                            } else if (hasAlbum) {
                                additionalInfo += album;

                                if (hasReleaseDate) {
                                    Date releaseDate = DateParser.parse(releaseDateString);

                                    if (releaseDate != null) {
                                        additionalInfo += (", " + DateUtils.formatDateTime(this, releaseDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                    }
                                }
                            } else if (hasReleaseDate) {
                                Date releaseDate = DateParser.parse(releaseDateString);

                                if (releaseDate != null) {
                                    additionalInfo += DateUtils.formatDateTime(this, releaseDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            trackTitle = additionalInfo + ")";
                        }

                        shareText = trackTitle + " " + audioItem.uri;
                    }

                    // Whenever a playlist exists, the built text replaces the window title,
                    // including when the item lookup failed and shareText is still empty.
                    currentTitleString = shareText;
                }

                // Create and start "Share" intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // listening_to is a format string that takes the title or track text as its single
                // argument.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, currentTitleString));

                startActivity(intent);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recalculates the dynamic items each time the menu is about to show. Go to current track is
     * visible only when the service holds this playlist, the playlist has a current index, and
     * that index differs from the one on screen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            // Re-create the "go to current" track enabling/disabling whenever the drop-down is opened
            if ((playlist != null) && (audioService != null)) {
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();

                goToCurrentTrackItem.setVisible(isPlaylist && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex));
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        // Download needs a remote, uncached file whose status allows a new download. Cancel needs
        // a remote, uncached file that is queued or downloading. Delete needs a remote file that
        // is cached.
        if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
            String currentFileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canCacheThis = ((item != null) && item.isRemote() && !audioCacheService.isCached(currentFileUri));

            if (downloadItem != null)
                downloadItem.setVisible(canCacheThis && canStartDownload(currentFileUri));

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(canCacheThis && isQueuedOrDownloading(currentFileUri));

            if (deleteItem != null)
                deleteItem.setVisible((item != null) && item.isRemote() && audioCacheService.isCached(getCurrentFileUri()));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);

            if (deleteItem != null)
                deleteItem.setVisible(false);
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
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        // Saves the shown index so onCreate can restore the same episode after the activity is
        // recreated.
        outBundle.putInt("Track", trackIndex);
    }

    /**
     * Order matters: the playlist and track are loaded first, so the service connections that
     * follow can compare against trackIndex. Receivers are then registered, and the playback UI is
     * refreshed last from whatever services are already bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The manager's current playlist is used only when none is set yet, so a playlist adopted
        // from the service in an earlier connection is kept.
        if (playlist == null) {
            playlist = Podcast39671_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (trackIndex != -1)
                        loadTrack(trackIndex);
                }
            }
        }

        // Reloaded on every start, so changes made in PodcastPreferences apply to the next play.
        playMode = PodcastPreferences.getPlayMode(this);

        // Bind audio service
        if (!audioConnected && !audioBindPending) {
            audioBindPending = true;

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Start and bind cache service
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started before it is bound, so it keeps running after this
            // screen unbinds in onStop. BIND_WAIVE_PRIORITY keeps the binding from raising the
            // service's process priority.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
        } else if (cacheBound && (audioCacheService != null)) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast39671_cache.dat");
        }

        // Create receivers
        if (audioReceiver == null) {
            // Register to receive broadcast messages
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            // Download progress, cancel and error events from the file downloader; the receiver
            // ignores events for files other than the shown one.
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
            // Cache events the receiver acts on. Its handlers for LOADED and DOWNLOADING only run
            // if those actions are delivered to it.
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

        refreshPlaybackUi();
    }

    /**
     * Saves the cache before the service reference is cleared further down, then releases both
     * bindings and all three receivers. seekBar and statusText are cleared so they are looked up
     * again after restart; the progress updater also stops rescheduling once seekBar is null.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (audioConnected) {
            // Only a completed bind is undone here. A bind still pending at stop keeps
            // audioBindPending set, so onStart will not bind again until that connection arrives.
            unbindService(audioConnection);
            audioConnected = false;
            audioBindPending = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }

    /**
     * Raised before binding to the audio service and cleared in onStop; onServiceDisconnected
     * leaves it unchanged.
     */
    private boolean audioBindPending;

    /**
     * On connect, the playlist shown here is reconciled with the one the service holds, then the
     * menus and blink state are updated. When this screen has no playlist yet, it may adopt the
     * service's playlist instead.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder holds the service through serviceRef; if that is already empty, the
            // connection is ignored and audioConnected stays false.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();

            if (audioService == null) {
                return;
            }

            audioConnected = true;

            refreshPlaybackUi();

            // The same playlist makes this screen use the service's instance, so the current index
            // and state are shared. A different playlist is replaced only when the service is not
            // preparing, playing or paused, so another podcast's active playback is not
            // interrupted.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else {
                        if (servicePlaylist.playbackState == PlaybackState.Preparing
                                || servicePlaylist.playbackState == PlaybackState.Playing
                                || servicePlaylist.playbackState == PlaybackState.Paused) {
                            // We are busy playing some other track, leave it alone
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // Player has no, or empty playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                supportInvalidateOptionsMenu();
                // If the service is paused on the very item shown here, the time display stops
                // blinking and stays visible.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == PlaybackState.Paused)) {
                    AudioItem item = playlist.getCurrentItem();

                    if ((item != null) && item.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            } else {
                // With no playlist of its own, the screen follows the service only when the
                // service was started with player type 2 and its playlist names this activity
                // class, or its id is part of the class name.
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() > 0)) {
                    if (audioService.getPlayerType() == 2) {
                        String thisClassName = Podcast39671_Episode.this.getClass().getName();

                        if (thisClassName.equals(servicePlaylist.activityClassName) || thisClassName.contains(servicePlaylist.id)) {
                            playlist = servicePlaylist;

                            // Loads the service's current item, so the screen opens on the episode
                            // that is playing.
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioConnected = false;
            audioService = null;
        }
    };

    /**
     * Selects the shared cache, merges this podcast's cache file into it, then shows the cache
     * status of the shown file. cacheBound is set even when the reference is empty, which stops
     * onStart from rebinding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();

            cacheBound = true;

            if (audioCacheService != null) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast39671_cache.dat");

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        updateCacheStatus(audioItem.uri);

                        // A saved position is restored only when the service is not on this track.
                        // If it is, refreshPlaybackUi and the position broadcasts supply the live
                        // position.
                        if ((audioService == null) || !playlist.isSamePlaylist(audioService.getPlaylist()) || (audioService.trackIndex != trackIndex)) {
                            // Restore saved position
                            restoreProgress(audioItem.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Reacts to AudioService broadcasts. State and position events only update the controls when
     * they concern the track shown here; track changes make the screen follow the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                // Update play/pause icons to reflect new state
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // All of these must hold: player type 2, a non-null item, the playlist's current
                // index equal to the shown track, and the broadcast item the same as that current
                // item. Anything else is treated as another track and resets the controls.
                if (playerType == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem())) {
                    // state must be the name of a PlaybackState constant; valueOf rejects anything
                    // else.
                    PlaybackState playState = PlaybackState.valueOf(state);

                    // Pause is shown only while playing; preparing, paused and stopped all show
                    // the play button.
                    setPlayPauseVisible(playState == PlaybackState.Playing);

                    if (playState == PlaybackState.Playing) {
                        refreshPlaybackUi();

                        String fromUri = getCurrentFileUri();

                        startBlink();
                        // A known cache status such as DOWNLOADED wins over the generic PLAYING
                        // label.
                        setCacheStatus(resolveCacheStatus(fromUri, CacheItem.CacheStatus.PLAYING));
                    } else if (playState == PlaybackState.Paused) {
                        stopBlink();
                        setCacheStatus(CacheItem.CacheStatus.PAUSED);
                    } else if (playState == PlaybackState.Stopped) {
                        // Stopped returns the bar and time to the start, keeps the time blinking,
                        // and shows the cache status, or nothing if it resolves to STOPPED.
                        resetProgress();

                        startBlink();
                        String fromUri = getCurrentFileUri();
                        setCacheStatus(resolveCacheStatus(fromUri, CacheItem.CacheStatus.STOPPED));
                    } else if (playState == PlaybackState.Preparing) {
                        // Buffering text is shown only for a remote file the cache does not hold,
                        // since a cached file needs no buffering.
                        startBlink();

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);

                            if ((item != null) && item.isRemote()) {
                                if ((audioCacheService == null) || !audioCacheService.isCached(item.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Once playing, the go-to-current item may need hiding or showing, because the
                    // service's track now matters.
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                        updateGoToTrackItem();
                    }
                } else {
                    // Another track or player: reset the controls
                    resetProgress();

                    setPlayPauseVisible(false);
                    startBlink();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only to the shown file. The value goes to the bar and
                // time text, and is also saved as the file's progress so it can be restored later.
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                if (isCurrentTrack(fromUri)) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fromUri, position);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text is not shown on this screen
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // Load requested track
                int requestedTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);

                // Follows the service to its new track only when it plays this playlist and the
                // index differs; loadTrack ignores an index the playlist has no item for,
                // including -1.
                if (isPlayerOnPlaylist() && requestedTrackIndex != trackIndex) {
                    loadTrack(requestedTrackIndex);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Ensure that cache status is updated to reflect an error condition
                if (audioService != null) {
                    setCacheStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Shows download progress for the shown file and reacts to its cancellation or failure; events
     * for any other URI, or with an empty URI, are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

                    // With a known size, the text shows done and total, and the bar is scaled in
                    // progress units. The bar hides once progress reaches the maximum, for example
                    // when both byte counts convert to the same number of units.
                    if (totalBytes > 0) {
                        setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        int progressInterval = TimeFormatter.toProgressUnits(progressBytes);
                        int maxInterval = TimeFormatter.toProgressUnits(totalBytes);

                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

                        if (downloadProgress != null) {
                            downloadProgress.setMax(maxInterval);
                            downloadProgress.setProgress(progressInterval);
                            downloadProgress.setVisibility(progressInterval < maxInterval ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // Total bytes unknown
                        setStatusText(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setCacheStatus(CacheItem.CacheStatus.CANCELLED);

                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        // A message from the downloader is shown in place of the generic ERROR
                        // label.
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setCacheStatus(CacheItem.CacheStatus.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Updates the status text, progress bar and menus when the cache service reports downloads,
     * deletions, cancellations, errors or status changes for the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

                // Only the two cache files this screen selects can change which menu items apply.
                if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast39671_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateMenuItems();

                    // Update text view
                    setCacheStatus(CacheItem.CacheStatus.DOWNLOADED);

                    if (fromUri != null && (audioCacheService != null) && (playlist != null)) {
                        int currentPosition = -1;

                        // -1 marks that the service is not on this track; then only the status is
                        // updated and the saved position stays as it was.
                        if (isPlayingThisTrack())
                            currentPosition = audioService.getPosition();

                        if (currentPosition != -1) {
                            audioCacheService.setProgressWithStatus(fromUri, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // The deleted label stays for 4500 ms. After that, the status comes from the
                    // player when it is playing or paused, and otherwise from the cache.
                    setStatusText(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Update text view with delayed update to have delete status remain visible for a while
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setCacheStatus(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setCacheStatus(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    setCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
                                }

                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    // The toast is shown immediately, independent of the delayed status update.
                    Toast.makeText(Podcast39671_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setCacheStatus(CacheItem.CacheStatus.ERROR);
                    }

                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Received a status change announcement for a file from an instance of the audio cache service

                // Get URI of affected file
                String fromFileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                // Applies a status change only for the shown file and refreshes the menu items,
                // which depend on that status.
                if (fromFileUri != null && fromFileUri.length() > 0 && fromFileUri.equals(getCurrentFileUri())) {
                    // Get the new status code
                    String newStatusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");

                    if (newStatusString != null) {
                        // The extra must name a CacheStatus constant; valueOf rejects other
                        // strings.
                        CacheItem.CacheStatus newCacheStatus = CacheItem.CacheStatus.valueOf(newStatusString);
                        setCacheStatus(newCacheStatus);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Background applied to the header and control strip by applyThemeColors; 0 until a colour is
     * supplied.
     */
    private int headerColor;
    /**
     * True only between a successful audio connection and onStop or a disconnect. startAudioIntent
     * checks it to decide whether it must bind.
     */
    private boolean audioConnected;
    /**
     * Flipped on each blink tick to alternate the time text between visible and invisible.
     */
    private boolean blinkVisible;

    /**
     * Playlist the shown episode comes from. When the service holds the same playlist, this field
     * is switched to the service's instance, so both share current index and state.
     */
    private Playlist playlist;

    /**
     * Null until onCreateOptionsMenu runs; every user checks for null.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Looked up lazily by the progress and hide helpers.
     */
    private ProgressBar downloadProgress;
    private FileDownloaderReceiver fileDownloaderReceiver;

    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * Views found lazily and cached. seekBar and statusText are cleared in onStop, and
     * refreshPlaybackUi looks the seek bar up again on each call.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Returns the cache service's status for the file unless it is NONE or the service is unbound,
     * in which case fallbackStatus is returned. Example: an uncached file while playing resolves
     * to PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String fromUri, CacheItem.CacheStatus fallbackStatus) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;

        if (audioCacheService != null) {
            status = audioCacheService.getStatus(fromUri);
        }

        if (status != CacheItem.CacheStatus.NONE) {
            return status;
        }

        return fallbackStatus;
    }

    /**
     * Starts the service with the intent, so it keeps running without a binding, then binds with
     * the same intent if not yet connected. When already connected, it refreshes the controls at
     * once.
     */
    private void startAudioIntent(Intent intent) {
        startService(intent);

        if (!audioConnected) {
            audioBindPending = true;

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * False while the cache service is unbound. Otherwise any status except QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING allows a new download.
     */
    private boolean canStartDownload(String fileUri) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(fileUri);
        return status != CacheItem.CacheStatus.QUEUED
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Only DOWNLOADING counts here. updateMenuItems uses it for the cancel item, while the context
     * menu and onPrepareOptionsMenu also count QUEUED.
     */
    private boolean isDownloading(String fileUri) {
        if (audioCacheService == null) {
            return false;
        }

        return audioCacheService.getStatus(fileUri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String fileUri) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(fileUri);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Null or empty URIs never match, so broadcasts without a file are ignored.
     */
    private boolean isCurrentTrack(String fileUri) {
        return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
    }

    private CacheItem.CacheStatus getCacheStatus(String fileUri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(fileUri);
        }

        return CacheItem.CacheStatus.NONE;
    }

    /**
     * True when the service is bound and holds the same playlist as this screen, whatever track it
     * is on.
     */
    private boolean isPlayerOnPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares only indexes: true when the playlist's current index is the shown one, without
     * asking the service.
     */
    private boolean isCurrentTrackIndex() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True whenever the service is on this playlist at the shown index, whether playing, paused or
     * stopped.
     */
    private boolean isPlayingThisTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * 0 when there is no seek bar, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. The callers' URI
     * checks treat empty as no match.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }

        return "";
    }

    /**
     * STOPPED and READY clear the text; every other status shows its own label.
     */
    private void setCacheStatus(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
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
     * Does nothing while the cache service is unbound, so the old text remains.
     */
    private void updateCacheStatus(String fileUri) {
        if (audioCacheService != null) {
            setCacheStatus(audioCacheService.getStatus(fileUri));
        }
    }

    /**
     * Puts the file's saved position on the bar and time text. A position of 0 or less, or a
     * missing bar, resets both to the start.
     */
    private void restoreProgress(String fileUri) {
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(fileUri);

            // A stored position of 0 or less resets the bar to the start.
            if ((position > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                resetProgress();
            }
        }
    }

    /**
     * Finds the bar on first use; onStop clears the field, so the next call looks it up again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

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
     * visible means playback is running: pause is shown and play hidden, and a tap on the shared
     * buttons view then pauses. With false the roles swap.
     */
    private void setPlayPauseVisible(boolean visible) {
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
            buttonsView.setOnClickListener(visible ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows go to current track only when the service is bound, a track is loaded, the service
     * holds this playlist, and its current index is not the shown one. The menu is invalidated
     * only when visibility actually changes.
     */
    private void updateGoToTrackItem() {
        if (goToCurrentTrackItem != null) {
            boolean currentlyVisible = goToCurrentTrackItem.isVisible();
            boolean showItem = audioService != null && trackIndex != -1 && isPlayerOnPlaylist()
                    && !isCurrentTrackIndex();

            if (currentlyVisible != showItem) {
                goToCurrentTrackItem.setVisible(showItem);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Sets the download, cancel and delete items from the shown file's cache state. The menu is
     * invalidated only when some visibility changes, so the frequent progress broadcasts do not
     * rebuild it each time.
     */
    private void updateMenuItems() {
        // Without the cache service or a playlist, all three items are hidden.
        if (audioCacheService == null || playlist == null) {
            boolean changed = false;

            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }

            if (changed) {
                supportInvalidateOptionsMenu();
            }

            return;
        }

        String fileUri = getCurrentFileUri();
        AudioItem audioItem = playlist.getItem(trackIndex);
        boolean canCache = (audioItem != null) && audioItem.isRemote() && !audioCacheService.isCached(fileUri);
        boolean changed = false;

        if (downloadItem != null) {
            boolean newVisible = canCache && canStartDownload(fileUri);

            if (downloadItem.isVisible() != newVisible) {
                downloadItem.setVisible(newVisible);
                changed = true;
            }
        }

        if (cancelDownloadItem != null) {
            boolean newVisible = canCache && isDownloading(fileUri);

            if (cancelDownloadItem.isVisible() != newVisible) {
                cancelDownloadItem.setVisible(newVisible);
                changed = true;
            }
        }

        if (deleteItem != null) {
            boolean newVisible = (audioItem != null) && audioItem.isRemote() && audioCacheService.isCached(fileUri);

            if (deleteItem.isVisible() != newVisible) {
                deleteItem.setVisible(newVisible);
                changed = true;
            }
        }

        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Applies the service's current state to the controls, in the same way the STATE_CHANGED
     * handler does. Unlike that handler, it does not first check that the service is on the shown
     * track.
     */
    private void syncPlayerState() {
        if (audioService == null) {
            return;
        }

        setPlayPauseVisible(audioService.isPlaying());
        PlaybackState playState = audioService.getState();

        if (playState == PlaybackState.Playing) {
            refreshPlaybackUi();
            startBlink();
            setCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
        } else if (playState == PlaybackState.Paused) {
            stopBlink();
            setCacheStatus(CacheItem.CacheStatus.PAUSED);
        } else if (playState == PlaybackState.Stopped) {
            resetProgress();

            startBlink();
            String fromUri = getCurrentFileUri();
            setCacheStatus(resolveCacheStatus(fromUri, CacheItem.CacheStatus.STOPPED));
        } else if (playState == PlaybackState.Preparing) {
            startBlink();

            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);

                if ((item != null) && item.isRemote()) {
                    if ((audioCacheService == null) || !audioCacheService.isCached(item.uri)) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Only starts once the time view has been looked up; the view is made visible so the blinking
     * starts from a shown state.
     */
    private void startBlink() {
        if ((blinkHandler != null) && (currentTimeText != null)) {
            blinkHandler.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlink() {
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
    }

    /**
     * Each tick shows or hides the time text, depending on blinkVisible, and then flips the flag.
     * The tick interval is set inside BlinkTimer.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Marks the file PAUSED in the cache before sending the PAUSE intent, so the stored status is
     * already updated before the service's state broadcast arrives.
     */
    private void pausePlayback() {
        if (isPlayingThisTrack()) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
            }

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Local files and assets play straight away. A remote file plays from the cache if it is
     * cached, streams in STREAM mode, and otherwise starts a download when its status allows one.
     * Live streams match none of these branches, so only the playlist hand-over runs.
     */
    private void playEpisode(PlayMode mode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        if (audioService != null) {
            // The service gets this playlist before the PLAY intent is sent, so the TRACK_INDEX
            // extra refers to the same list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem audioItem = playlist.getItem(trackIndex);

        if (audioItem == null) {
            return;
        }

        if (audioItem.isLocalFile() || audioItem.isAsset()) {
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            // Playback resumes from the bar's position, and the same position is saved as the
            // file's progress.
            int currentPosition = getSeekProgress();
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", currentPosition);

            if (audioCacheService != null) {
                audioCacheService.setProgress(audioItem.uri, currentPosition);
            }

            setCacheStatus(CacheItem.CacheStatus.PLAYING);

            startAudioIntent(intent);
            return;
        }

        if (!audioItem.isLiveStream()) {
            if (audioItem.isRemote()) {
                if (audioCacheService != null) {
                    if (audioCacheService.isCached(audioItem.uri)) {
                        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                        int currentPosition = getSeekProgress();
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", currentPosition);
                        audioCacheService.setProgress(audioItem.uri, currentPosition);

                        // A cached file the service is already streaming keeps the STREAMING
                        // label; otherwise PLAYING is shown.
                        if ((audioService != null) && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                            setCacheStatus(CacheItem.CacheStatus.STREAMING);
                        } else {
                            setCacheStatus(CacheItem.CacheStatus.PLAYING);
                        }

                        startAudioIntent(intent);
                        return;
                    }

                    if (mode == PlayMode.STREAM) {
                        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                        int currentPosition = getSeekProgress();
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", currentPosition);
                        audioCacheService.setProgress(audioItem.uri, currentPosition);

                        // If the service is already playing this item from a local file, PLAYING
                        // is shown instead of STREAMING.
                        if ((audioService != null) && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
                            setCacheStatus(CacheItem.CacheStatus.PLAYING);
                        } else {
                            setCacheStatus(CacheItem.CacheStatus.STREAMING);
                        }

                        startAudioIntent(intent);
                    } else if (canStartDownload(audioItem.uri)) {
                        String fromUri = getCurrentFileUri();

                        if (fromUri == null || fromUri.length() <= 0) {
                            return;
                        }

                        // Downloads need external storage. The current bar position is saved
                        // first, so playback can resume there once the file is available.
                        if (StorageUtils.isExternalStorageAvailable()) {
                            audioCacheService.setProgress(audioItem.uri, getSeekProgress());

                            // Passes true here, where the plain Download actions pass false; a
                            // failed start is reported with a toast.
                            if (!audioCacheService.startDownload(fromUri, true)) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Remote files are neither streamed nor downloaded while the cache service is
                    // unbound.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Shows the episode at the requested index: title, track number, date, description, cache
     * status, duration and saved position. Then it refreshes the menus and the player controls.
     * Indexes the playlist has no item for are ignored, so trackIndex stays unchanged.
     */
    private void loadTrack(int requestedTrackIndex) {
        if (playlist == null) {
            return;
        }

        AudioItem audioItem = playlist.getItem(requestedTrackIndex);

        if (audioItem == null) {
            return;
        }

        trackIndex = requestedTrackIndex;
        String title = audioItem.title;
        String description = audioItem.description;
        String releaseDateString = "";

        // Get podcast release date
        if ((audioItem.date != null) && (audioItem.date.length() > 0)) {
            Date trackReleaseDate = DateParser.parse(audioItem.date);
            Date currentDate = new Date();

            if (trackReleaseDate != null) {
                // The release date is shown relative to now at minute resolution, with abbreviated
                // units and month.
                releaseDateString = DateUtils.getRelativeTimeSpanString(trackReleaseDate.getTime(),
                        currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                // Couldn't parse the date, just display the original string
                releaseDateString = audioItem.date;
            }
        }

        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null)
            textView.setText(title);

        textView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // x_of_y is filled with a 1-based position, so index 0 of a five-item playlist reads
            // as 1 and 5.
            String trackText = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());

            if (textView != null) {
                textView.setText(trackText);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null)
                textView.setVisibility(View.GONE);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if ((releaseDateString != null) && (releaseDateString.length() > 0)) {
            if (textView != null) {
                textView.setText(releaseDateString);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null)
                textView.setVisibility(View.GONE);
        }

        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null)
            textView.setText(description == null ? getString(R.string.no_description) : description);

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        textView = (TextView) findViewById(R.id.artist_text);
        // With artist set to an empty string, the heading, line and text views are hidden.
        String artist = "";

        if (artist != null && artist.length() > 0) {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (textView != null) {
                textView.setText(artist);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (textView != null)
                textView.setVisibility(View.GONE);
        }

        updateCacheStatus(audioItem.uri);

        // A download already running for this file keeps its progress bar; any other status hides
        // it.
        if (getCacheStatus(audioItem.uri) != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Set total duration
        if (audioItem.duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));

            if (getSeekBar() != null) {
                seekBar.setMax(audioItem.duration * 1000);
            }
        }

        // Runs after the maximum is set, because SeekBar clamps progress to its maximum and a
        // saved position could otherwise be cut short.
        restoreProgress(audioItem.uri);

        // Menus first, then the player controls, which may override status text set by
        // updateCacheStatus above.
        updateGoToTrackItem();
        updateMenuItems();
        syncPlayerState();

        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, prefId) + ")", "Show Track", title);
    }

    /**
     * Fills the seek bar from the service when it is prepared on the shown track, or from the
     * saved cache position otherwise. It then installs the drag listener and sets the play and
     * pause buttons.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if ((seekBar == null) || (audioService == null)) {
            return;
        }

        boolean isPlaying = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isCurrentTrack = isPlaying && (audioService.trackIndex == trackIndex);

        // Live values come from the service, and the progress updater is scheduled one second
        // ahead only while playing.
        if (audioService.isPrepared() && isCurrentTrack) {
            int duration = audioService.getDuration();
            seekBar.setMax(duration);
            int position = audioService.getPosition();

            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            duration = audioService.getDuration();

            if (duration > 0) {
                setTotalTimeText(TimeFormatter.format(duration));
            } else {
                setTotalTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;

            // Not on this track: the bar shows the saved position, or 0 when none is stored or the
            // cache service is unbound.
            if ((audioCacheService != null) && (item != null)) {
                int position = audioCacheService.getProgress(item.uri);

                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // Only user drags act. They seek the service when it is on this track, and always update
        // the time text and the saved progress, so the next play starts from the dragged point.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && (audioService != null)) {
                    boolean isPlaying = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isPlaying && (audioService.trackIndex == trackIndex);

                    if (isCurrentTrack) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTimeText(TimeFormatter.format(progress));
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFileUri(), progress);
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Pause is shown only when the service is playing the shown track.
        setPlayPauseVisible(audioService.isPlaying() && isCurrentTrack);
    }

    /**
     * Moves the bar back to 0 and sets the time text to 0:00.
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
     * Polls the service once a second and moves the bar while it is on the shown track. It
     * reschedules itself only while playing, so pausing, stopping, unbinding or onStop clearing
     * seekBar ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar == null || audioService == null)
                return;

            if (audioService.isPlaying() || audioService.isPaused()) {
                boolean isPlaying = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = isPlaying && (audioService.trackIndex == trackIndex);

                if (isCurrentTrack) {
                    int position = audioService.getPosition();

                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
}
