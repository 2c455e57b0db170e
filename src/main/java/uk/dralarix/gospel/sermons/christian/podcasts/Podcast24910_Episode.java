/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stream, rewind, download,
 * cancel, delete and share it. Playback runs in the bound AudioService and downloads, cached
 * status and saved positions live in the bound AudioCacheService. Both services are bound in
 * onStart and released in onStop, along with local-broadcast receivers for player, cache and
 * downloader events. The pair playlist plus trackIndex selects the shown episode, and most helpers
 * derive the current file URI from that pair. Each service callback or broadcast for that URI
 * updates the seek bar, time labels, status text, play/pause buttons and menu items.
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

public class Podcast24910_Episode extends AndromoActivity {
    /**
     * Flipped by the blinkTimer runnable on every tick; its value decides whether that tick shows
     * or hides the current-time label.
     */
    private boolean blinkVisible;
    /**
     * Stays -1 until onCreate resolves it with AppUtils.getActivityIndex; showTrack turns it into
     * the source name used in its analytics event.
     */
    int sourceId = -1;
    /**
     * Index into playlist of the episode on screen, or -1 before any track has been shown. It is
     * saved under "Track" in onSaveInstanceState and compared with the service's trackIndex to
     * decide whether playback belongs to this screen.
     */
    private int trackIndex = -1;
    /**
     * Set only when the two-argument applyThemeColors receives a colour other than -1, and then
     * used for both header backgrounds.
     */
    private int headerColor;
    /**
     * Taken from Podcast24910_PlaylistManager, or replaced by the audio service's own instance
     * when both describe the same playlist. It is null until one of those sources supplies one,
     * and most methods do nothing while it is null.
     */
    private Playlist playlist;
    /**
     * Used for the delayed status restore that follows a DELETED cache broadcast.
     */
    private final Handler handler = new Handler();

    /**
     * Static, so it is shared by every instance. When false, the download-related menu items stay
     * hidden and the context menu offers no download entries.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Read in onCreateOptionsMenu to either pin the share item to the action bar or remove it.
     */
    private boolean shareEnabled = true;
    /**
     * Refreshed from PodcastPreferences in every onStart. The play button and the play context
     * item pass it to startPlayback; the stream item passes STREAM instead.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * Set just before bindService so a second onStart does not bind again before the connection
     * callback arrives. onStop clears it together with the connection.
     */
    private boolean audioBindRequested;
    /**
     * The bound playback service, read from the binder in audioConnection. It is null while
     * unbound, so every use is guarded.
     */
    private AudioService audioService;
    /**
     * True only after onServiceConnected obtained a non-null service. onStop unbinds only when
     * this is true.
     */
    private boolean audioServiceConnected;
    /**
     * Created and registered in onStart and unregistered and nulled in onStop, so at most one
     * instance is registered at a time.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Counterpart of audioBindRequested for the cache service.
     */
    private boolean cacheBindRequested;
    /**
     * Set in cacheConnection even when the binder yields no service. onStart uses it to re-select
     * the cache files instead of binding again.
     */
    private boolean cacheServiceBound;
    /**
     * The bound cache service. When it is null, download and delete fall back to start-service
     * intents and several queries return defaults.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Handles byte progress, cancellation and errors from the file downloader for the shown
     * episode.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Local broadcasts stay inside this app's process. The manager is obtained in onCreate before
     * onStart registers any receiver.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The views below are looked up lazily by the helpers that use them. onStop clears statusText
     * and seekBar so they are looked up again on the next start.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView totalTimeText;
    private TextView statusText;
    private TextView currentTimeText;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private View buttonsView;

    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, which is why every updater
     * checks them for null.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Static, so every instance of this screen consults the same gate state.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    /**
     * Kept as single instances so updateControls can switch the buttons area between these two
     * listeners without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Used as the tint for the control icons and the colour of the text labels. It keeps this
     * initial value when the theme supplies no accent.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * Tints the play and pause icons and colours the time, status, track and date labels with
     * accentColor. When accent is -1 and the theme has no toolbar_theme attribute (resolved id 0),
     * accentColor keeps its previous value and is still applied. Views missing from the layout are
     * skipped.
     */
    private void applyThemeColors(int accent) {
        // -1 means: take the accent color from the toolbar theme
        if (accent == -1) {
            // The resolved toolbar theme is wrapped in a themed context so that its text colour,
            // rather than the activity's, becomes the accent.
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accent = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = accent;
            }
        } else {
            accentColor = accent;
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            // SRC_IN keeps the icon's shape and alpha but replaces its colour with the accent.
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }

        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(accentColor);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(accentColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(accentColor);
        }
    }

    /**
     * Paints the controls bar and the episode header with the header colour unless color is -1,
     * then always forwards accent to the one-argument overload.
     */
    @Override
    protected final void applyThemeColors(int color, int accent) {

        if (color != -1) {
            headerColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(headerColor);
            }

            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(headerColor);
            }
        }

        applyThemeColors(accent);
    }

    /**
     * Reports this screen as a home activity to the base class.
     */
    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    /**
     * The class list comes from a string-array resource, so changing it needs no code change.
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
     * Same title resource that onCreate passes to setActivityTitle.
     */
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24910_activity_title);
    }

    /**
     * Ad display is decided by the shared static gate, queried with the key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return Podcast24910_Episode.adGate.isAllowed(this, "none");
    }

    /**
     * The base class calls this to set the layout. onCreate relies on it having run, because it
     * looks up views right after super.onCreate.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Requests a banner into contentAdLayout after the base class has loaded its ads. onCreate
     * requests a banner into the same container as well.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Finishes the activity explicitly before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Inflates the control stub, wires click and long-press handlers, resolves sourceId and tries
     * to restore the shown track. It then loads a banner, routes volume keys to music and applies
     * the theme accent. Binding, receiver registration and the playlist lookup are left to
     * onStart, which runs after this.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24910_activity_title);

        // The stub is replaced by the episode_controls layout. With an inflated id of NO_ID, the
        // inflated root keeps the id from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (null == view) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are found only after the stub is inflated, because they live in the inflated
        // layout.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on play, pause or the buttons area opens the menu built in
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

        // The index is looked up by the fully qualified name of the podcast list activity.
        if (sourceId == -1) {
            sourceId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24910");
        }

        if (null != savedInstanceState) {
            // onSaveInstanceState always writes "Track", so after recreation this holds the index
            // shown before, which may be -1.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // When no index was restored, the track index comes from the launching intent's
        // TRACK_INDEX extra. An extra of -1 makes showTrack find no item and leave the screen
        // unchanged.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast24910_PlaylistManager.getCurrentPlaylist();

                showTrack(index);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Runs last so that the views inside the inflated controls exist and can be tinted.
        applyThemeColors(-1);
    }

    /**
     * Inflates the options menu and keeps four of its items for later visibility changes by
     * onPrepareOptionsMenu, updateGotoTrackItem and updateCacheMenuItems. The share item is either
     * pinned as an always-shown action with a share icon or removed. The return value comes from
     * the base class's createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem( R.id.goto_current_track );
        downloadItem = menu.findItem( R.id.download );
        cancelDownloadItem = menu.findItem( R.id.cancel_download );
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
        } else {
            menu.removeItem(R.id.share);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Rebuilds the long-press menu every time it opens, using item ids 11 to 19 that
     * onContextItemSelected handles. Nothing is added unless both the cache service and the
     * playlist are available. A downloadable episode without a local file gets download, cancel,
     * stream, pause and stop entries as its status allows. Any other episode gets play, pause and
     * stop. Rewind and delete are added in either case when they apply.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // This branch covers a remote downloadable episode that is not yet stored locally.
            // Local, asset and already-downloaded episodes go to the else branch.
            if (item != null && item.isDownloadable() && !cacheService.hasLocalFile(getCurrentFileUri())) {

                // Download entries appear only when the episode is not queued, downloading,
                // downloaded or playing in the cache.
                if (downloadsEnabled && canDownload(getCurrentFileUri())) {

                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                if (isStreamable(getCurrentFileUri())) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause and stop need the service to be on this exact track. isPlayingThisTrack
                // checks that the service is non-null before the service is called.
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {

                // With no service, isPlayingThisTrack is false, so the negation is true and the
                // play entry is added without calling the service.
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

            // Rewind is offered only once the seek bar has moved past zero.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is offered whenever the cache holds a local file for this episode, whichever
            // branch ran above.
            if (cacheService.hasLocalFile(getCurrentFileUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Executes the entries added by onCreateContextMenu. Cache actions go straight to the bound
     * cache service when it exists. Otherwise download and delete are sent as start-service
     * intents to AudioCacheService, while cancel does nothing. Unknown ids fall through to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Intent intent;

        // ids of the items added in onCreateContextMenu
        switch (item.getItemId()) {

            case 16: // pause
                // pausePlayback repeats this same check, so a pause chosen after the service moved
                // to another track has no effect.
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;

            case 11: { // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A new request code from RequestCodes.next is taken for each pending
                        // intent built here.
                        int requestCode = RequestCodes.next();
                        // The pending intent carries the playlist, track index and title. It is
                        // handed to the cache service as the autoplay action for this download.
                        PendingIntent playPendingIntent = Podcast24910.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                        if (cacheService != null) {
                            cacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, playPendingIntent);
                        } else {

                            // Without a bound cache service, the same download is requested
                            // through an intent with AUTOPLAY set to true and the pending intent
                            // attached.
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }

                        Analytics.logEvent("Podcast Episode", "Play", "Podcast24910");
                    }
                }
                return true;
            }
            case 12: // download

                // A plain download: the intent fallback sets AUTOPLAY to false and attaches no
                // pending intent.
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFileUri(), false);
                } else {

                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 13: // cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                return true;

            case 19: // delete
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentFileUri());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;

            case 17: // stop
                // isCurrentPlaylistPlaying only checks that the service holds this playlist, so
                // STOP is also sent when the service is already stopped on it.
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 14: // stream
                // Streams regardless of the saved play-mode preference, whereas the play entry
                // uses playerType.
                startPlayback(PlayMode.STREAM);
                Analytics.logEvent("Podcast Episode", "Play", "Podcast24910");
                return true;

            case 15: // play
                startPlayback(playerType);
                Analytics.logEvent("Podcast Episode", "Play", "Podcast24910");
                return true;

            case 18: // rewind
                // Rewinds the service and clears the saved position of the playlist's current
                // item, which may differ from the shown track. The seek bar and label are reset
                // only when the service is on the shown track.
                if (isCurrentPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Handles the action-bar and overflow items. Rewind, stop, download, cancel and delete follow
     * the same rules as the context-menu entries. Goto-current-track, preferences and share exist
     * only here. Unhandled ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {

            case R.id.rewind:
                if (isCurrentPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case R.id.stop:
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;

            case R.id.download:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFileUri(), false);
                } else {

                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                return true;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentFileUri());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;

            case R.id.goto_current_track:
                // Jumps to the playlist's current index. A toast explains when there is no
                // playlist or when it has no current track (index -1).
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.preferences:
                // Opens the podcast preferences. Its play-mode choice is read back into playerType
                // in the next onStart.
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.share:
                // Builds "title (artist, album, date) uri", leaving out empty parts and their
                // separators. For example, an episode with an artist and a parseable date but no
                // album gives "Title (Artist, Mon D, YYYY) uri". With no playlist, the activity
                // title is shared instead.
                String shareText = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {

                        String albumTitle = audioItem.title;
                        String artistName = audioItem.artist;
                        String albumArtist = audioItem.album;
                        String albumDate = audioItem.date;

                        boolean hasArtist = (artistName != null && artistName.length() > 0);
                        boolean hasAlbumArtist = (albumArtist != null && albumArtist.length() > 0);
                        boolean hasAlbumDate = (albumDate != null && albumDate.length() > 0);

                        if (hasArtist || hasAlbumArtist || hasAlbumDate) {
                            Date date;
                            albumTitle += " (";

                            if (hasArtist) {
                                albumTitle += artistName;
                                if (hasAlbumArtist) {
                                    albumTitle += ", " + albumArtist;
                                }
                                if (hasAlbumDate) {
                                    // An unparseable date makes DateParser return null, and then
                                    // both the date and its leading comma are left out.
                                    date = DateParser.parse(albumDate);
                                    if (date != null) {
                                        albumTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbumArtist) {
                                albumTitle += albumArtist;
                                if (hasAlbumDate) {
                                    date = DateParser.parse(albumDate);
                                    if (date != null) {
                                        albumTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbumDate) {
                                date = DateParser.parse(albumDate);
                                if (date != null) {
                                    // The date is the first part inside the parentheses here, so
                                    // no comma comes before it.
                                    albumTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            albumTitle += ")";
                        }

                        // The episode URI always follows the title part after a single space.
                        albumTitle += ' ';
                        albumTitle += audioItem.uri;

                        shareText = albumTitle;
                    }
                    title = shareText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Sends plain text through the system chooser, wrapped in the listening_to format
                // string.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops the blink timer so its runnable no longer toggles the time label once the activity is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        stopBlink();
        super.onDestroy();
    }

    /**
     * Handles a relaunch into the existing instance. setIntent makes later getIntent calls see the
     * new extras. The playlist is refreshed from the manager unless it has none, and TRACK_INDEX
     * -1 leaves the shown track as it is.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist currentPlaylist = Podcast24910_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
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

    /**
     * Recomputes menu visibility before the menu is shown. Goto-current-track appears only when
     * the service holds this playlist and the playlist's current index is set and differs from the
     * shown one. Download, cancel and delete are hidden unless downloads are enabled and both the
     * cache service and the playlist exist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean visible = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                visible = visible && (index != -1) && (index != trackIndex);
                gotoTrackItem.setVisible(visible);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (downloadsEnabled && cacheService != null && playlist != null) {
            boolean visible;

            String uri = getCurrentFileUri();

            AudioItem item = playlist.getItem(trackIndex);
            // An episode is downloadable here only when the item allows it and no local copy
            // exists yet. A downloaded episode therefore offers delete instead.
            boolean isDownloadable = (item != null && item.isDownloadable() && !cacheService.hasLocalFile(uri));

            if (downloadItem != null) {
                visible = isDownloadable && canDownload(uri);
                downloadItem.setVisible(visible);
            }

            if (cancelDownloadItem != null) {
                // Queued items count as well, so cancel is offered before the transfer starts.
                visible = isDownloadable && isQueuedOrDownloading(uri);
                cancelDownloadItem.setVisible(visible);
            }

            if (deleteItem != null) {
                visible = item != null && item.isDownloadable() && cacheService.hasLocalFile(getCurrentFileUri());
                deleteItem.setVisible(visible);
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

    /**
     * The index saved under "Track" is read in onCreate, not here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the shown index so that onCreate can show the same episode after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("Track", trackIndex);
    }

    /**
     * Picks the playlist, re-shows the track (a retained index wins over the intent's extra) and
     * reads the play mode. It then binds to the audio service and starts and binds the cache
     * service, or re-selects the cache files if that is already bound. Each receiver is registered
     * once, and refreshPlaybackUi syncs the controls with whatever the service already knows.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {

            playlist = Podcast24910_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            boolean indexChanged = false;
            int index = -1;

            if (trackIndex != -1) {

                index = trackIndex;

                // A retained index is shown again so labels, status and progress are refreshed
                // when the activity becomes visible again.
                indexChanged = true;
            } else {
                Intent intent = getIntent();
                if (intent != null) {

                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {

                        indexChanged = true;
                    }
                }
            }

            if (indexChanged) {
                showTrack(index);
            }
        }

        playerType = PodcastPreferences.getPlayMode(this);

        if (!audioServiceConnected && !audioBindRequested) {
            audioBindRequested = true;

            // The bind intent carries action START and player type 2, the value this screen also
            // puts on its PLAY intents and expects in STATE_CHANGED broadcasts.
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            // Starting the service before binding keeps it running after onStop unbinds, because a
            // started service runs until it is stopped.
            startService(intent);

            // BIND_IMPORTANT asks the system to treat the cache service as important to this
            // foreground client.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            // The same two calls, in the same order, that cacheConnection makes on first connect:
            // select the shared cache file, then merge this podcast's file into it.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24910_cache.dat");

        }

        // Each receiver is created only when none exists. onStop nulls them, so every start
        // registers exactly one of each.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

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

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Runs after the receivers are registered. If the audio service is not connected yet, it
        // does nothing and audioConnection calls it again on connect.
        refreshPlaybackUi();
    }

    /**
     * Asks AudioCacheService to save its cache while the service reference is still held. It then
     * unbinds both services and clears their flags so the next onStart binds again, and
     * unregisters all three receivers. statusText and seekBar are cleared so they are looked up
     * afresh later.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSaveCache(this, cacheService);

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
            cacheService = null;
        }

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
        seekBar = null;
    }

    /**
     * False while the cache service is unbound. Otherwise true unless the status is QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING, so NONE, CANCELLED, ERROR or PAUSED allow a new
     * download.
     */
    private boolean canDownload(String uri) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = cacheService.getStatus(uri);

        return !(status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING || status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING);
    }

    /**
     * Strictly DOWNLOADING. updateCacheMenuItems uses this, while onPrepareOptionsMenu and the
     * context menu use isQueuedOrDownloading.
     */
    private boolean isDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = cacheService.getStatus(uri);

        return status == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = cacheService.getStatus(uri);

        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * True only when the service is bound, holds the same playlist and sits on the same index as
     * this screen.
     */
    private boolean isPlayingThisTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
    }

    /**
     * True whenever the bound service holds this playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index with the shown one and does not consult the
     * service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Null or empty URIs never match, so an empty result from getCurrentFileUri cannot equal an
     * empty broadcast extra.
     */
    private boolean isCurrentFile(String fileUri) {
        return (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()));
    }

    /**
     * False while unbound. Otherwise true unless the episode is already streaming, downloading,
     * downloaded, playing or paused, so a queued episode can still be streamed.
     */
    private boolean isStreamable(String uri) {
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(uri);

            return !(status == CacheItem.CacheStatus.STREAMING || status == CacheItem.CacheStatus.DOWNLOADING || status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.PAUSED);
        }

        return false;
    }

    /**
     * Acts only when the service is on this exact track. It marks the cache entry PAUSED first and
     * then sends PAUSE to the audio service as a start-service intent.
     */
    private void pausePlayback() {

        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
            }

            startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * NONE stands in for any status while the cache service is unbound.
     */
    private CacheItem.CacheStatus getCacheState(String uri) {
        return (cacheService != null) ? cacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
    }

    /**
     * Like getCacheState, but NONE is replaced by defaultState. For example, an unbound cache with
     * default PLAYING yields PLAYING, while a cached status DOWNLOADED is returned unchanged.
     */
    private CacheItem.CacheStatus resolveCacheState(String uri, CacheItem.CacheStatus defaultState) {
        CacheItem.CacheStatus status = cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;

        if (status == CacheItem.CacheStatus.NONE) {
            status = defaultState;
        }

        return status;
    }

    /**
     * Syncs the seek bar, time labels and play/pause buttons with the audio service and does
     * nothing unless both the seek bar and the service exist. When the service is prepared on this
     * track, its duration and position are used and the one-second updater is scheduled while
     * playing. Otherwise the cache service's saved position for the episode is shown. It also
     * (re)attaches the seek-bar listener.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            // The service counts as being on this track only when it holds the same playlist and
            // the same index.
            boolean isSameTrack =
                (playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist())) &&
                (audioService.trackIndex == trackIndex);

            if (audioService.isPrepared() && isSameTrack) {
                // Seek-bar units match the service's duration and position values. showTrack sets
                // the same scale from item.duration * 1000, so a 90-second episode gets a maximum
                // of 90000.
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getPosition();

                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();

                setTotalTimeText(duration > 0 ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying()) {
                    // progressUpdater reschedules itself only while playback continues, so it
                    // stops by itself after a pause or stop.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;

                if (cacheService != null && item != null) {
                    int position = cacheService.getProgress(item.uri);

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

            // Only changes made by the user's finger are acted on. The service is seeked only when
            // it is on this track, but the time label and the saved cache position are updated
            // whenever the service is bound.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));

                            if (cacheService != null) {
                                cacheService.setProgress(getCurrentFileUri(), progress);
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

            // The pause button shows only while the service is playing this very track.
            updateControls(audioService.isPlaying() && isSameTrack);
        }
    }

    /**
     * Adds a context-menu entry unless one with that id already exists, so branches that offer the
     * same action do not produce duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resourceId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, resourceId);
        }
    }

    /**
     * Shows exactly one of play or pause and points clicks on the whole buttons area at the
     * matching action, so that area works as a toggle.
     */
    private void updateControls(boolean playing) {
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

    /**
     * Always sends the intent with startService. If the audio service is not connected, it binds
     * with the same intent and the connection callback refreshes the UI. Otherwise it refreshes
     * the UI immediately.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceConnected) {
            audioBindRequested = true;

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Starts the shown episode along one of four paths. Local files and assets are played
     * directly. Remote downloadable episodes are played from the cache when a local copy exists,
     * streamed when mode is STREAM, or otherwise downloaded with autoplay. Live streams and
     * non-downloadable remote episodes are left alone. Each PLAY intent carries the track index,
     * player type 2 and the seek bar position, which is also saved as the episode's cached
     * progress.
     */
    private void startPlayback(PlayMode mode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // A bound service receives the playlist and autoplay before the PLAY intent, so the track
        // index in that intent refers to this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
            return;
        }

        if (audioItem.isLocalFile() || audioItem.isAsset()) {

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            // Playback resumes from wherever the seek bar shows, which may be a position restored
            // from the cache.
            int seek = getSeekProgress();

            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seek);
            if (cacheService != null) {
                cacheService.setProgress(audioItem.uri, seek);
            }

            setStatusState(CacheItem.CacheStatus.PLAYING);

            startAudioService(intent);
        } else {

            if (audioItem.isLiveStream() || !audioItem.isDownloadable()) {
                return;
            }

            if (cacheService != null) {
                if (cacheService.hasLocalFile(audioItem.uri)) {

                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                    int seek = getSeekProgress();

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seek);

                    cacheService.setProgress(audioItem.uri, seek);

                    // The label reads STREAMING only if the service is already streaming this same
                    // file, and PLAYING otherwise.
                    boolean streaming = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();

                    setStatusState(streaming ? CacheItem.CacheStatus.STREAMING  : CacheItem.CacheStatus.PLAYING);

                    startAudioService(intent);
                } else if (mode == PlayMode.STREAM) {

                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                    int seek = getSeekProgress();

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seek);

                    cacheService.setProgress(audioItem.uri, seek);

                    // If the service is already playing this same file from local storage, the
                    // label says PLAYING instead of STREAMING.
                    boolean playing = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile();

                    setStatusState(playing ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);

                    startAudioService(intent);
                } else if (canDownload(audioItem.uri)) {

                    String uri = audioItem.uri;

                    // Downloading to play later needs a non-empty URI and available external
                    // storage. Each failure is reported with a toast.
                    if (uri != null && uri.length() > 0) {
                        if (StorageUtils.isExternalStorageAvailable()) {

                            int seek = getSeekProgress();
                            cacheService.setProgress(audioItem.uri, seek);

                            // The second argument is true here, unlike the plain download actions,
                            // and a false result means the download could not be started.
                            if (!cacheService.startDownload(uri, true)) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else {
                // Without the cache service, no remote episode can be played through this method.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * 0 when the seek bar cannot be found, which starts playback from the beginning.
     */
    private int getSeekProgress() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. Callers that
     * compare it with broadcast URIs first require those URIs to be non-empty.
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
     * Shows free text in the status label, unlike setStatusState, which shows a cache status
     * label.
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
     * STOPPED and READY clear the label. Every other status shows the text returned by its
     * getLabel.
     */
    private void setStatusState(CacheItem.CacheStatus status) {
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

    private void hideDownloadProgress() {

        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Visible when the service is bound, a track is shown, the service holds this playlist and the
     * playlist's current index is not the shown one. The menu is rebuilt only when the visibility
     * actually flips.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            final boolean oldVisible = gotoTrackItem.isVisible();
            final boolean newVisible = audioService != null && trackIndex != -1 && isCurrentPlaylistPlaying() && !isCurrentTrack();

            if (oldVisible != newVisible) {
                gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Updates the download, cancel and delete items in place and rebuilds the menu only if one of
     * them changed. Cancel here requires an active download rather than a queued one. Without the
     * cache service or a playlist, all three are hidden.
     */
    private void updateCacheMenuItems() {
        boolean changed = false;

        if (cacheService != null && playlist != null) {
            String uri = getCurrentFileUri();

            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = (item != null && item.isDownloadable() && !cacheService.hasLocalFile(uri));

            if (downloadItem != null) {
                boolean oldVisible = downloadItem.isVisible();
                boolean newVisible = isDownloadable && canDownload(uri);
                if (oldVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();
                boolean newVisible = isDownloadable && isDownloading(uri);

                if (oldVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                boolean oldVisible = deleteItem.isVisible();
                boolean newVisible = item != null && item.isDownloadable() && cacheService.hasLocalFile(getCurrentFileUri());

                if (oldVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    changed = true;
                }
            }
        } else {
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
        }

        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Leaves the status label unchanged while the cache service is unbound.
     */
    private void updateCacheStatus(String uri) {
        if (cacheService != null) {
            setStatusState(cacheService.getStatus(uri));
        }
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
     * Looks the seek bar up lazily and caches it. Callers check the result because the layout may
     * not contain one.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Applies the service's current playback state to this screen. It is called when a track is
     * shown, and it mirrors the STATE_CHANGED handling without that handler's player-type and item
     * checks. Paused stops the blink timer. Playing, Stopped and Preparing start it.
     */
    private void syncPlaybackState() {
        if (audioService == null) {
            return;
        }
        updateControls(audioService.isPlaying());

        AudioService.PlaybackState state = audioService.getState();

        if (state == AudioService.PlaybackState.Playing) {
            refreshPlaybackUi();
            startBlink();

            // Shows the cache status when one exists, for example DOWNLOADED, and falls back to
            // PLAYING when the cache reports NONE or is unbound.
            setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            stopBlink();

            setStatusState(CacheItem.CacheStatus.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startBlink();

            setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            startBlink();

            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null && audioItem.isDownloadable()) {
                    // "Buffering" is shown only for remote downloadable episodes that have no
                    // local copy, because local playback has nothing to buffer.
                    if (cacheService == null || !cacheService.hasLocalFile(audioItem.uri)) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Displays the episode at index. If there is no playlist or no item there, nothing changes,
     * including trackIndex. It fills the title, the "x of y" position, a relative date and the
     * description, then the cache status, download bar, duration and saved progress. It finishes
     * by refreshing the menu items, syncing with the player and logging the view. Callers include
     * onCreate, onStart, onNewIntent, the goto item and TRACK_CHANGED broadcasts.
     */
    private void showTrack(int index) {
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
        String dateText = "";
        if (item.date != null && item.date.length() > 0) {
            Date date = DateParser.parse(item.date);
            Date dateNow = new Date();
            if (date != null) {
                // Relative date at minute resolution with abbreviated units and months. When the
                // date cannot be parsed, the raw date string is shown instead.
                dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), dateNow.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateText = item.date;
            }
        }

        TextView tv = (TextView) findViewById(R.id.title_text);
        if (tv != null) {
            tv.setText(title);
        }

        tv = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // Positions are shown 1-based: index 0 in a 12-item playlist passes 1 and 12 to the
            // x_of_y format.
            String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (tv != null) {
                tv.setText(trackText);
                tv.setVisibility(View.VISIBLE);
            }
        } else if (tv != null) {
            tv.setVisibility(View.GONE);
        }

        tv = (TextView) findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
            if (tv != null) {
                tv.setText(dateText);
                tv.setVisibility(View.VISIBLE);
            }
        } else if (tv != null) {
            tv.setVisibility(View.GONE);
        }

        tv = (TextView) findViewById(R.id.description_text);
        if (tv != null) {
            // A null description is replaced by the no_description text, while an empty one is
            // shown as it is.
            if (description == null) {
                description = getString(R.string.no_description);
            }

            tv.setText(description);
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        tv = (TextView) findViewById(R.id.artist_text);

        String artistName = "";

        if (artistName.length() > 0) {

            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
                tv.setText(artistName);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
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

        updateCacheStatus(item.uri);

        // The download bar stays visible only while this episode is downloading.
        if (getCacheState(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {

            hideDownloadProgress();
        }

        // item.duration is in seconds. With 0 or less, the total label and seek-bar maximum keep
        // the values from the previously shown track.
        if (item.duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(item.duration));

            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Runs after the maximum is set, because SeekBar clamps progress to its current maximum.
        restoreCachedProgress(item.uri);

        updateGotoTrackItem();
        updateCacheMenuItems();

        // Runs last, so the playback state can override the cache status written above.
        syncPlaybackState();

        String sourceText = AppUtils.getActivityName(this, sourceId);
        Analytics.logEvent("Podcast (" + sourceText + ")", "Show Track", title);
    }

    /**
     * Shows the saved position for uri, or resets to 0:00 when none is saved. While the cache
     * service is unbound, the seek bar is left untouched.
     */
    private void restoreCachedProgress(String uri) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(uri);

            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            } else {
                resetProgress();
            }
        }
    }

    /**
     * Sets the seek bar to 0 if it can be found and always sets the current-time label to 0:00.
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
     * Polls the service once a second. Position updates apply only when the service is on the
     * shown track, and the runnable reschedules itself only while the service keeps playing. A
     * paused service therefore gets one final update, and a stopped one gets none.
     */
    private Runnable progressUpdater = new Runnable() {

        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean isSameTrack =
                        ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        (audioService.trackIndex == trackIndex));

                if (isSameTrack) {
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

    /**
     * Reacts to playback broadcasts from the audio service: state changes, position updates, track
     * changes and errors. NOW_PLAYING_TEXT_CHANGED is received but changes nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name a PlaybackState constant exactly, because valueOf
                // converts it below.
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // A broadcast for another player type, a missing item, or an item other than the
                // one this screen shows resets the controls to play at 0:00 and ends the handling.
                if (playerType != 2 || playlist == null || item == null ||
                    playlist.getCurrentIndex() != trackIndex || !item.isSameAs(playlist.getCurrentItem())) {
                    resetProgress();
                    updateControls(false);

                    startBlink();

                    return;
                }

                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                updateControls(playbackState == AudioService.PlaybackState.Playing);

                if (playbackState == AudioService.PlaybackState.Playing) {
                    refreshPlaybackUi();
                    startBlink();

                    setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
                } else if (playbackState == AudioService.PlaybackState.Paused) {
                    stopBlink();

                    setStatusState(CacheItem.CacheStatus.PAUSED);
                } else if (playbackState == AudioService.PlaybackState.Stopped) {
                    resetProgress();
                    startBlink();

                    setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
                } else if (playbackState == AudioService.PlaybackState.Preparing) {
                    startBlink();

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (cacheService == null || !cacheService.hasLocalFile(audioItem.uri)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                } else {
                    // States other than the four handled above change nothing further and also
                    // skip the goto-item update.
                    return;
                }

                if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                    updateGotoTrackItem();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates name the file in the FILE extra. A matching update moves the
                // seek bar and label and saves the position as the episode's cached progress.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (isCurrentFile(uri)) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }

                    if (cacheService != null) {
                        cacheService.setProgress(uri, position);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update for now playing text
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only when the service holds this playlist
                // and the index actually differs.
                if (isCurrentPlaylistPlaying() && newTrackIndex != trackIndex) {
                    showTrack(newTrackIndex);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // The error status is shown only while this screen is bound to the audio service.
                if (audioService != null) {
                    setStatusState(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Pausing goes through pausePlayback, so a click has no effect unless the service is on this
     * track.
     */
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Starts playback in the preferred mode, then logs a play event.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            startPlayback(playerType);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24910");
        }
    }

    /**
     * Needs currentTimeText to have been looked up already, which setCurrentTimeText does. Each
     * start makes the label visible before the timer takes over.
     */
    private void startBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Leaves the label at whatever visibility the last tick gave it.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Connection to the playback service. On connect it reconciles playlists. An empty service
     * gets this playlist, and the same playlist makes this screen adopt the service's instance. A
     * different playlist is replaced only when the service is not preparing, playing or paused.
     * When this screen has no playlist, it takes the service's playlist if that was started with
     * player type 2 by this screen.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object is read from the binder's serviceRef. A null result leaves the
            // connection flags unset.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService == null) {
                return;
            }
            audioServiceConnected = true;

            // Runs before playlist reconciliation, using whatever playlist this screen already
            // holds.
            refreshPlaybackUi();

            if (playlist != null) {

                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // Using the service's own instance keeps getCurrentIndex and
                        // getCurrentItem in step with the player.
                        playlist = audioServicePlaylist;
                    } else if (!(audioServicePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
                            audioServicePlaylist.playbackState == AudioService.PlaybackState.Playing ||
                            audioServicePlaylist.playbackState == AudioService.PlaybackState.Paused)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Rebuilds the menu so that the goto item reflects the newly connected service.
                supportInvalidateOptionsMenu();

                // When the service is paused on this very item, the blink timer is stopped so the
                // time label stays as the pause left it.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            } else {

                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {

                    // take over the service's playlist if it was started from this activity
                    String className = Podcast24910_Episode.this.getClass().getName();
                    // Ownership is matched on either the exact activity class name or the owner
                    // name contained in it.
                    if (className.equals(audioServicePlaylist.activityClassName) || className.contains(audioServicePlaylist.ownerName)) {
                        playlist = audioServicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Android calls this only when the service's process is lost, not on unbindService. onStop
        // resets the flags itself.
        public void onServiceDisconnected(ComponentName name) {
            audioServiceConnected = false;
            audioService = null;
        }
    };

    /**
     * Connection to the cache service. On connect it selects the shared cache file, merges this
     * podcast's file into it and then refreshes the shown episode's status, saved progress and
     * menu items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            if (cacheService != null) {

                cacheService.selectCache("audio_cache.dat");

                cacheService.loadAndMerge("Podcast24910_cache.dat");

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.uri);

                        boolean isSameTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;

                        // While the service is playing this track, the live position wins over the
                        // saved one, so the saved progress is restored only otherwise.
                        if (!isSameTrack) {
                            restoreCachedProgress(audioItem.uri);
                        }
                    }
                    updateCacheMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Reacts to cache-service broadcasts. Every branch acts only when the broadcast's URI equals
     * the shown episode's URI, so events for other episodes are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24910_cache.dat"))) {
                    updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateCacheMenuItems();

                    setStatusState(CacheItem.CacheStatus.DOWNLOADED);

                    // store the status, together with the playback position when known
                    if (cacheService != null && playlist != null) {
                        // -1 stands for no audio service on this track; only then is the status stored without a
                        // position.
                        int position = isPlayingThisTrack() ? audioService.getPosition() : -1;
                        if (position != -1) {
                            cacheService.setProgressWithStatus(uri, position, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            cacheService.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                // Shows a "deleted" message and a toast at once. A delayed task then replaces the
                // message with the real status.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        // Runs 4500 ms later (500 + 4000). The label shows PLAYING or PAUSED from
                        // the audio service when one is bound, and otherwise the cache status. The
                        // menu items are then refreshed either way.
                        handler.postDelayed(new Runnable() {

                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusState(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusState(CacheItem.CacheStatus.PAUSED);
                                    } else if (cacheService != null) {
                                        setStatusState(cacheService.getStatus(getCurrentFileUri()));
                                    }
                                } else if (cacheService != null) {
                                    setStatusState(cacheService.getStatus(getCurrentFileUri()));
                                }
                                updateCacheMenuItems();
                            }
                        }, 500 + 4000);
                    }

                    Toast.makeText(Podcast24910_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                // The label shows CANCELLED and the menu items are refreshed so that download can
                // be offered again.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    setStatusState(CacheItem.CacheStatus.CANCELLED);
                    updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                // Shows the service's error text when one is given, and the generic ERROR label
                // otherwise.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusState(CacheItem.CacheStatus.ERROR);
                    }
                    updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action names the file in the FILE extra, and its STATUS extra must be an
                // exact CacheStatus constant name for valueOf.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    String statusText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (statusText != null) {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusText);
                        setStatusState(status);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to file-downloader broadcasts for the shown episode: byte progress, cancellation and
     * errors. Each case also refreshes the cache menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

                    // With a known total, the label shows "x of y" and the progress bar is
                    // updated. With a total of 0, only the downloaded byte count is shown and the
                    // bar is left unchanged.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Both byte counts go through the same conversion, so their ratio survives
                        // the change from long byte counts to the int values that ProgressBar
                        // accepts.
                        int progressInt = TimeFormatter.toProgressUnits(progress);
                        int totalBytesInt = TimeFormatter.toProgressUnits(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalBytesInt);
                            downloadProgress.setProgress(progressInt);
                            // The bar hides itself once progress reaches the total.
                            downloadProgress.setVisibility(progressInt < totalBytesInt ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    setStatusState(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusState(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    /**
     * Drives the blinking current-time label. Each tick applies blinkVisible and then inverts it.
     * For example, starting from false, the first tick hides the label and the next one shows it
     * again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
}
