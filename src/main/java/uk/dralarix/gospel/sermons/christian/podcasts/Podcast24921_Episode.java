/*
 * Shows one episode of a podcast playlist and drives its playback, download and saved-progress
 * display. In onStart the activity binds to an audio service that plays a playlist and to a cache
 * service that holds each episode's download status and saved position; in onStop it unbinds both
 * and unregisters its three local broadcast receivers. Button, menu and seek bar actions reach a
 * service either by a direct call when it is bound or by a start-service intent, and the services
 * answer with local broadcasts that the receivers filter down to the shown episode's URI.
 * showTrack is the central refresh path: it sets currentTrack and redraws details, status,
 * progress, menu visibility and control state. The UI helpers look views up lazily and tolerate
 * either service being null, since either may be unbound when they run.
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
 * Every playback and cache action targets the item at index currentTrack of playlist, and
 * getCurrentUri turns that pair into the URI used as the key for cache status, saved progress and
 * broadcast filtering. Apart from the bundle restore in onCreate, showTrack is the only place that
 * changes currentTrack, so the screen and that key move together.
 */
public class Podcast24921_Episode extends AndromoActivity {

    /// Context menu item ids
    private static final int ID_PLAY_AND_DOWNLOAD = 11;
    /**
     * Item ids for the context menu built in onCreateContextMenu and dispatched in
     * onContextItemSelected. They must stay distinct, because addMenuItem skips any id already in
     * the menu and the switch cannot tell equal ids apart.
     */
    private static final int ID_DOWNLOAD = 12;
    private static final int ID_DOWNLOAD_CANCEL = 13;
    private static final int ID_STREAM = 14;
    private static final int ID_PLAY = 15;
    private static final int ID_PAUSE = 16;
    private static final int ID_STOP = 17;
    private static final int ID_REWIND = 18;
    private static final int ID_DELETE_DOWNLOADED_FILE = 19;

    /**
     * Static switch shared by every instance. When false, onPrepareOptionsMenu hides the download,
     * cancel and delete items, and the context menu leaves out download-and-play and download.
     */
    private static boolean downloadEnabled = true;

    /**
     * One gate object shared by all instances of this activity; shouldShowAds asks it whether ads
     * may be shown.
     */
    private static AndromoActivity.AdGate adPolicy = new AndromoActivity.AdGate();

    /**
     * Index of this podcast among the app's activities. It stays -1 until onCreate resolves it,
     * and showTrack uses it to name the podcast in its analytics event.
     */
    int podcastId = -1;

    /// Current on-screen track index, or -1 if none is shown yet
    private int currentTrack = -1;

    /// Show share menu item?
    private boolean showShare = true;

    /// Preferred play mode
    private PlayMode playerType = PlayMode.STREAM;

    /** Local broadcast manager */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver field is non-null only while that receiver is registered. onStart creates and
     * registers it only when the field is null, and onStop unregisters it and clears the field, so
     * a second onStart never registers the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private FileDownloaderReceiver fileDownloaderReceiver;

    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Bound to the looper of the thread that constructs the activity, so the delayed status
     * restore after a deletion runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Last header color applied by applyThemeColors; it is stored and read back only there.
     */
    private int headerColor;
    /**
     * Accent used by applyColors for the control icons and for the time, status, track and date
     * texts. It keeps its previous value when applyColors is asked for the theme color and the
     * theme attribute does not resolve.
     */
    private int accentColor = 0xdfffffff;

    /**
     * Playlist currently shown. onServiceConnected may replace it with the audio service's own
     * instance when both describe the same list, so this activity and the service then work on one
     * object.
     */
    private Playlist playlist;

    /**
     * Options menu items found in onCreateOptionsMenu. They stay null until the menu is created,
     * so every visibility update checks them first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem gotoCurrentItem;
    private MenuItem deleteItem;
    /**
     * Single listener instances, reused for the dedicated play and pause buttons and for the whole
     * buttons row, whose click listener setControlsVisible swaps between the two.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Next visibility the blink runnable will apply to the current time text; it flips after each
     * run.
     */
    private boolean timeVisible;

    /** Audio service */
    private AudioService audioService;
    /**
     * The connection callback reconciles two playlists: the one this activity shows and the one
     * the audio service holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference that can return null. In that case the connection is
            // ignored and serviceConnected stays false, so a later startAndBind will bind again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) return;

            serviceConnected = true;
            // Controls are refreshed before the playlists are reconciled, so the seek bar and
            // buttons first reflect whatever the service held when the binding arrived.
            refreshPlayback();

            if (playlist != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                // A service with no list takes this activity's playlist, and its player type is
                // set to 2, the same value this activity sends with every PLAY intent and requires
                // in STATE_CHANGED broadcasts.
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // Check playlists match
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        // When both describe the same list, the service's object replaces the
                        // local one, so the current index and playback state read later come from
                        // the list the service is playing.
                        playlist = activePlaylist;
                    } else if (activePlaylist.playbackState != AudioService.PlaybackState.Preparing
                            && activePlaylist.playbackState != AudioService.PlaybackState.Playing
                            && activePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        // A different list replaces the service's only when the service's own list
                        // is not preparing, playing or paused. Otherwise the service keeps playing
                        // its list and this activity keeps its own list unattached.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Menu visibility, such as go-to-current-track, depends on the reconciled
                // playlist, so the options menu is rebuilt.
                supportInvalidateOptionsMenu();

                // If the service is paused on the very track shown here, the current time starts
                // blinking, the same cue updatePlaybackState gives for a pause broadcast.
                if (audioService != null && playlist.getCurrentIndex() == currentTrack
                        && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }

            } else {
                // With no playlist yet, the activity adopts the service's list only when it is
                // non-empty, the player type is 2 and the list's owner matches this activity. The
                // owner matches by exact class name or by this class name containing ownerName,
                // and then the service's current track is shown.
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist != null && activePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String activityName = Podcast24921_Episode.this.getClass().getName();
                    if (activityName.equals(activePlaylist.activityClassName) || activityName.contains(activePlaylist.ownerName)) {
                        playlist = activePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Called when the connection to the service is lost. The reference is dropped so every
            // helper's null check treats the service as absent until it reconnects.
            serviceConnected = false;
            audioService = null;
        }
    };

    /**
     * serviceBindRequested is set before bindService and cleared only in onStop after an unbind,
     * so onStart does not issue a second bind while the first is pending. serviceConnected is true
     * only between a successful connection and a disconnect or unbind.
     */
    private boolean serviceBindRequested;
    private boolean serviceConnected;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /** Cache service */
    private AudioCacheService audioCacheService;
    /**
     * Class to handle audio cache service connection, in order to call methods in the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // cacheBound is set even if the reference yields null, so onStop still unbinds; the
            // cache work below runs only with a live service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // The shared cache is selected first and this podcast's own cache file is merged
                // into it, the same pair of calls onStart repeats when the service is already
                // bound.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24921_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrack);
                    if (item != null) {
                        // Status is drawn from the cache as soon as the cache is reachable, since
                        // showTrack may have run earlier while the cache service was still unbound
                        // and skipped this step.
                        updateStatus(item.uri);
                        boolean showProgress = true;

                        // Audio service reports progress if same playlist and track is loaded
                        if (audioService != null) {
                            // Saved progress is drawn only when the audio service is not already
                            // on this track. Otherwise the stored value would overwrite the live
                            // position that progressUpdater and POSITION_CHANGED broadcasts keep
                            // setting.
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (audioService.trackIndex == currentTrack) {
                                    showProgress = false;
                                }
                            }
                        }

                        if (showProgress) {
                            updateProgress(item.uri);
                        }
                    }

                    // updateMenuItems needs the cache service to decide download, cancel and
                    // delete visibility, so it runs now that the service is reachable.
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here. cacheBindRequested stays set, so onStart does
            // not bind again until onStop has reset both flags.
            cacheBound = false;
            audioCacheService = null;
        }
    };
    /** Seek bar */
    private SeekBar seekBar;
    /** Progress bar */
    private ProgressBar downloadProgress;
    /** Current time and status */
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    /** Last request to bind to cache service accepted? */
    private boolean cacheBindRequested;
    /** Is cache service bound? */
    private boolean cacheBound;
    /**
     * Toggles the current time text on each tick, so that it blinks.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each run shows or hides the current time text and flips timeVisible, so successive
            // runs make it blink. stopBlinking forces the text visible again afterwards.
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time every second during playback.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The update runs only while a seek bar exists and the service is playing or paused;
            // in any other state the chain of reposts ends here.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                // The local name shadows the currentTrack field. It is true only when the service
                // plays this playlist at the shown index, so a service busy with another track
                // never moves this seek bar.
                boolean currentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.trackIndex == Podcast24921_Episode.this.currentTrack;
                if (currentTrack) {
                    int position = audioService.getPosition();
                    // Any position of zero or below is drawn as the start of the track, with
                    // progress 0 and the text 0:00.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // Reposting once a second continues only while playing. A paused service therefore
                // gets one final update, and the loop stays stopped until refreshPlayback posts it
                // again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Receiver for audio player
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get action from calling Intent
            String action = intent.getAction();

            // STATE_CHANGED updates the controls only when it concerns this screen: player type 2,
            // a loaded playlist whose current index is the shown track, and a broadcast item
            // matching that current item. For example, if the service moves on to track 4 while
            // track 3 is shown, the else branch runs instead.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int type = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                if (type == 2 && playlist != null && item != null
                        && playlist.getCurrentIndex() == currentTrack
                        && item.isSameAs(playlist.getCurrentItem())) {
                    // valueOf needs the extra to name a PlaybackState constant exactly. A Playing
                    // state also re-evaluates the go-to-current-track item.
                    updatePlaybackState(AudioService.PlaybackState.valueOf(stateName));
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    // Any mismatch, including a broadcast about another playlist or player type,
                    // resets this screen to a stopped look: progress cleared, play button shown,
                    // blinking stopped.
                    resetProgress();
                    setControlsVisible(false);
                    stopBlinking();
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Position updates apply only to the shown episode's URI. The position is also
                // stored in the cache so that updateProgress and refreshPlayback can restore it
                // later.
                if (isCurrentFile(filename)) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filename, position);
                    }
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // When the service moves to another track within this playlist, the screen follows
                // it. An index equal to the shown track is skipped to avoid a redundant redraw.
                if (isPlaylistActive() && trackIndex != currentTrack) {
                    showTrack(trackIndex);
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Playback errors are shown only while the service is bound, and the file that
                // failed is not checked.
                if (audioService != null) {
                    setStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The local broadcast manager must exist before onStart registers the three receivers with
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24921_activity_title);

        // Inflate the playback controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is swapped into the stub. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout instead of taking one from the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The null checks let these lookups share the fields that setControlsVisible fills the
        // same lazy way. Each button gets its click listener and a long-press context menu.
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
            // Long-pressing the row around the buttons opens the same context menu as the buttons
            // themselves.
            registerForContextMenu(buttonsView);
        }

        // Resolved only while still -1, so a value set earlier is kept.
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24921");
        }

        // A recreated activity restores the track saved by onSaveInstanceState. The track is drawn
        // here only if a playlist is already present; otherwise onStart draws it once it has
        // loaded the playlist.
        if (bundle != null) {
            currentTrack = bundle.getInt("Track");
            if (playlist != null && currentTrack != -1) {
                showTrack(currentTrack);
            }
        }

        // Without a restored track, the index comes from the launching intent's TRACK_INDEX, and
        // the playlist is read again from the playlist manager before the track is shown.
        if (playlist != null && currentTrack == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24921_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        // Banner ads go into contentAdLayout; loadAds makes the same call again.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyColors to take the accent from the toolbar theme.
        applyColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // References are kept so that onPrepareOptionsMenu, updateGotoItem and updateMenuItems can
        // change visibility later without searching the menu again.
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the share item is pinned to the action bar with its icon; otherwise it
        // is removed, so it cannot be selected.
        if (showShare) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track appears only when the service holds this playlist, the list has a
        // current index and that index is not the one shown. For example, service on track 5 and
        // screen on track 2 makes it visible.
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(active && index != -1 && index != currentTrack);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // Download applies to an online item that is not cached and whose status allows a
        // download, cancel to one that is queued or downloading, and delete to an online item that
        // already has a local copy. Without the switch, the cache service or a playlist, all three
        // are hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String filename = getCurrentUri();
            AudioItem item = playlist.getItem(currentTrack);
            boolean showMenuItems = item != null && item.isRemote() && !audioCacheService.hasLocalFile(filename);
            if (downloadItem != null) {
                downloadItem.setVisible(showMenuItems && isDownloadable(filename));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(showMenuItems && isQueuedOrDownloading(filename));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.hasLocalFile(getCurrentUri()));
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
        // Actions that finish their work here return true directly; preferences and share break
        // out of the switch so the intent they built is launched after it.
        switch (item.getItemId()) {
            case R.id.cancel_download:
                // Cancelling needs a live cache service; with none bound the request is dropped.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.delete:
                // When the cache service is bound the call is direct. Otherwise an intent starts
                // the service with the action and the URI, so the request reaches the service
                // without a binding.
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUri());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    // false goes in as the autoplay argument here, the same value the intent path
                    // puts in its AUTOPLAY extra.
                    audioCacheService.startDownload(getCurrentUri(), false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track:
                if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.rewind:
                // Rewind acts only when this playlist is the one loaded in the service. It seeks
                // to 0, clears the stored progress of the playlist's current item, and resets the
                // seek bar only if the shown track is the loaded one.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem playlistCurrentItem = playlist.getCurrentItem();
                        if (playlistCurrentItem != null) {
                            audioCacheService.setProgress(playlistCurrentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.share:
                // Include track name and location in share intent
                String message = "";

                // The share text starts as the activity title and is replaced by the track message
                // when a playlist exists. For example, artist A, album B and a parseable date give
                // "Title (A, B, abbreviated date) uri", while no artist, album or date gives
                // "Title uri".
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(currentTrack);
                    if (track != null) {
                        String trackTitle = track.title;
                        String trackArtist = track.artist;
                        String trackAlbum = track.album;
                        String trackDate = track.date;
                        boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
                        boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
                        boolean haveDate = trackDate != null && trackDate.length() > 0;
                        // The parenthesised details are built only when at least one of artist,
                        // album or date is present. A date that DateParser cannot parse is left
                        // out, and the other parts remain.
                        if (haveArtist || haveAlbum || haveDate) {
                            String details = trackTitle + " (";
                            if (haveArtist) {
                                details += trackArtist;
                                if (haveAlbum) {
                                    details += ", " + trackAlbum;
                                }
                                if (haveDate) {
                                    Date date = DateParser.parse(trackDate);
                                    if (date != null) {
                                        details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveAlbum) {
                                details += trackAlbum;
                                if (haveDate) {
                                    Date date = DateParser.parse(trackDate);
                                    if (date != null) {
                                        details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveDate) {
                                Date parsedDate = DateParser.parse(trackDate);
                                if (parsedDate != null) {
                                    details += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            trackTitle = details + ")";
                        }
                        message = trackTitle + " " + track.uri;
                    }
                    // With a playlist but no item at the shown index, message is still empty, so
                    // the shared text carries an empty title rather than the activity title.
                    title = message;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The chosen text is wrapped in the listening_to string and sent as plain text by
                // the startActivity call after the switch.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                break;
            case R.id.stop:
                // Stop goes to the audio service as an intent rather than a direct call, and only
                // when this playlist is the one loaded.
                if (isPlaylistActive()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Nothing is added unless both the cache service and a playlist are available, since every
        // option depends on the cache status of the shown URI.
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Build context menu
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(currentTrack);
            // Local files, assets, cached episodes and the no-item case get play, pause and stop
            // options. Online episodes without a local copy get download, cancel and stream
            // options instead.
            boolean isStoredInCache = audioCacheService.hasLocalFile(getCurrentUri());

            // Stream and download options
            if (item == null || !item.isRemote() || isStoredInCache) {
                // Local playback options
                if (audioService == null) {
                    // With no audio service bound, isTrackPlaying is false, so the condition
                    // short-circuits before it touches the service and Play is always offered.
                    if (!isTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, ID_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    // Play is offered when the shown track is not the one playing, Pause while it
                    // plays, and Stop while it plays or is paused. For example, a paused shown
                    // track offers Play and Stop.
                    if (!isTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, ID_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, ID_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, ID_STOP, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                // Download options need both the static switch and a status that allows
                // downloading; cancel appears for a queued or running download.
                if (downloadEnabled && isDownloadable(getCurrentUri())) {
                    addMenuItem(menu, ID_PLAY_AND_DOWNLOAD, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, ID_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, ID_DOWNLOAD_CANCEL, R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered only when the URI is not already streaming, downloading,
                // downloaded, playing or paused.
                if (canStream(getCurrentUri())) {
                    addMenuItem(menu, ID_STREAM, R.string.audio_context_menu_stream);
                }

                // isTrackPlaying is checked first, so these service calls are reached only when
                // the service is bound.
                if (isTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, ID_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, ID_STOP, R.string.audio_context_menu_stop);
                }
            }

            // Rewind appears whenever the seek bar shows a position past zero, whether that came
            // from live playback or from saved progress.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, ID_REWIND, R.string.audio_context_menu_rewind);
            }

            // Delete depends only on whether a local copy exists, for local and online items
            // alike.
            if (audioCacheService.hasLocalFile(getCurrentUri())) {
                addMenuItem(menu, ID_DELETE_DOWNLOADED_FILE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // Context actions mirror the options menu. Cache operations are direct calls when the
        // service is bound and intents otherwise, and playback goes through playWith,
        // pausePlayback or a STOP intent.
        switch (item.getItemId()) {
            case ID_DELETE_DOWNLOADED_FILE:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUri());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            case ID_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUri(), false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case ID_DOWNLOAD_CANCEL:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            // Download-and-play builds a PendingIntent that plays this track from this playlist,
            // with a request code from RequestCodes.next(); distinct request codes keep Android
            // from treating such pending intents as the same one.
            case ID_PLAY_AND_DOWNLOAD:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(currentTrack);
                    if (track != null) {
                        int code = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast24921.createPlayPendingIntent(this, playlist, currentTrack, track.title, code);
                        if (audioCacheService != null) {
                            // The intent path sets AUTOPLAY to true and carries the same
                            // PendingIntent, matching this direct call.
                            audioCacheService.startDownloadWithAutoplay(getCurrentUri(), false, true, autoplayIntent);
                        } else {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast24921");
                    }
                }
                return true;
            case ID_STREAM:
                // Stream forces streaming regardless of the preference, while Play uses the mode
                // read from preferences in onStart.
                playWith(PlayMode.STREAM);
                Analytics.logEvent("Podcast Episode", "Play", "Podcast24921");
                return true;
            case ID_PLAY:
                playWith(playerType);
                Analytics.logEvent("Podcast Episode", "Play", "Podcast24921");
                return true;
            case ID_PAUSE:
                // Pause acts only on the track that the service has loaded.
                if (isTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case ID_STOP:
                if (isPlaylistActive()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case ID_REWIND:
                // Same rewind steps as the options menu: seek to 0, clear stored progress, then
                // reset the bar if the shown track is loaded.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem playlistCurrentItem = playlist.getCurrentItem();
                        if (playlistCurrentItem != null) {
                            audioCacheService.setProgress(playlistCurrentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Adds a context menu item unless it is already present.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleRes) {
        // The item is added only when no item with this id exists, so calls from several branches
        // for the same id cannot add a second copy.
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleRes);
        }
    }

    /**
     * Checks if the specified file can be streamed.
     */
    private boolean canStream(String filename) {
        // Without the cache service nothing can be streamed. With it, a status such as NONE,
        // QUEUED or ERROR allows streaming.
        if (audioCacheService == null) return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
        return status != CacheItem.CacheStatus.STREAMING &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING &&
                status != CacheItem.CacheStatus.PAUSED;
    }

    /**
     * Checks if the shown track is the current track of the playlist.
     */
    private boolean isCurrentTrack() {
        // Unlike isTrackPlaying, it reads the playlist's current index and does not consult the
        // service.
        return playlist != null && playlist.getCurrentIndex() == currentTrack;
    }

    /**
     * Checks if the currently selected track is loaded in the audio service.
     */
    private boolean isTrackPlaying() {
        // Both the playlist identity and the service's trackIndex must match; progressUpdater,
        // refreshPlayback and pausePlayback repeat the same test inline.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == currentTrack;
    }

    /**
     * Checks if the currently selected playlist is active in the audio service.
     */
    private boolean isPlaylistActive() {
        // True when the service holds this playlist, whichever track it is on.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Starts the audio service with the given intent and binds to it if necessary.
     */
    private void startAndBind(Intent intent) {
        // The service is started before binding, so it keeps running as a started service after
        // onStop unbinds. When not yet connected, onServiceConnected refreshes the controls;
        // otherwise they are refreshed here.
        startService(intent);
        if (!serviceConnected) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        refreshPlayback();
    }

    /**
     * Starts playing the episode.
     */
    private void playWith(PlayMode playerType) {
        // Nothing happens without a playlist or when the playlist rejects the shown index.
        if (playlist != null && playlist.isValidIndex(currentTrack)) {
            // A bound service is given this playlist and made active before the PLAY intent
            // arrives, so the TRACK_INDEX in the intent refers to this list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(currentTrack);
            if (item != null) {
                // Local files and assets play from the current seek bar position, which is also
                // saved to the cache as the track's progress.
                if (item.isLocalFile() || item.isAsset()) {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    // For example, a seek bar at 42000 sends SEEK_TO 42000 and stores 42000 as the
                    // track's progress.
                    int position = getSeekPosition();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, position);
                    }

                    setStatus(CacheItem.CacheStatus.PLAYING);

                    // Start and/or bind to service so we can call methods on it
                    startAndBind(intent);
                } else if (!item.isLiveStream() && item.isRemote()) {
                    // Online episodes need the cache service to know whether a local copy exists;
                    // without it a toast reports that the cache cannot be reached.
                    if (audioCacheService != null) {
                        // A cached copy plays in place of a network stream. The status is PLAYING
                        // unless the service is already on this file and streaming it.
                        if (audioCacheService.hasLocalFile(item.uri)) {
                            // There's a local copy in the cache - play that instead
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrack);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                            audioCacheService.setProgress(item.uri, position);

                            // Set status message
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                                if (audioService.isStreaming()) {
                                    status = CacheItem.CacheStatus.STREAMING;
                                }
                            }
                            setStatus(status);

                            // Start and/or bind to service so we can call methods on it
                            startAndBind(intent);
                            return;
                        }

                        // File is online and is not in cache: stream it
                        if (playerType == PlayMode.STREAM) {
                            // In streaming mode the episode plays from the network. The status is
                            // STREAMING unless the service is already playing this file from a
                            // local copy.
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrack);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                            audioCacheService.setProgress(item.uri, position);

                            // Set status message
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                                if (audioService.isPlayingLocalFile()) {
                                    status = CacheItem.CacheStatus.PLAYING;
                                }
                            }
                            setStatus(status);

                            // Start and/or bind to service so we can call methods on it
                            startAndBind(intent);
                            return;
                        }

                        // Otherwise download the file
                        if (isDownloadable(item.uri)) {
                            // Any other play mode downloads the episode instead. The current seek
                            // position is saved first, and startDownload gets true where the
                            // download menu actions pass false.
                            String filename = item.uri;

                            if (filename != null && filename.length() > 0) {
                                // Downloading requires external storage; each failure shows a
                                // toast and changes nothing else.
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    audioCacheService.setProgress(item.uri, getSeekPosition());

                                    boolean downloading = audioCacheService.startDownload(filename, true);
                                    // A false return from startDownload is reported as a failure
                                    // to start the download.
                                    if (!downloading) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                            return;
                        }
                    } else {
                        // Cache service not available
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Returns true if file is queued for download or downloading.
     */
    private boolean isQueuedOrDownloading(String filename) {
        // Only QUEUED or DOWNLOADING count; any other status, or no cache service, gives false.
        if (audioCacheService == null) return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isDownloading(String filename) {
        // Narrower than isQueuedOrDownloading: a QUEUED file gives false here.
        if (audioCacheService == null) return false;
        return audioCacheService.getStatus(filename) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Returns true if file is not queued, downloading, downloaded or playing.
     */
    private boolean isDownloadable(String filename) {
        // For example, NONE, CANCELLED, ERROR, PAUSED or STREAMING all count as downloadable;
        // without the cache service nothing does.
        if (audioCacheService == null) return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
        return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Displays the track with the given index.
     */
    private void showTrack(int trackIndex) {
        // An index without an item leaves the screen and currentTrack unchanged.
        if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                // currentTrack changes before any lookup below, because getCurrentUri and the
                // status and menu helpers read it.
                currentTrack = trackIndex;

                String title = track.title;
                String description = track.description;
                String trackArtist = "";
                String trackDate = "";
                if (track.date != null && track.date.length() > 0) {
                    // A parseable date is shown relative to now, abbreviated and at minute
                    // resolution; a date that cannot be parsed is shown as the raw string.
                    Date date = DateParser.parse(track.date);
                    Date now = new Date();
                    if (date != null) {
                        trackDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        trackDate = track.date;
                    }
                }

                // Show track title
                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) textView.setText(title);

                // Show Track X of Y
                textView = (TextView) findViewById(R.id.track_text);
                if (currentTrack != -1 && playlist != null) {
                    // Positions are shown counting from 1: index 0 in a list of 12 fills x_of_y
                    // with 1 and 12.
                    String trackText = getString(R.string.x_of_y, (currentTrack + 1), playlist.size());
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // Show date
                textView = (TextView) findViewById(R.id.date_text);
                if (trackDate != null && trackDate.length() > 0) {
                    if (textView != null) {
                        textView.setText(trackDate);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // Show description
                textView = (TextView) findViewById(R.id.description_text);
                // A null description falls back to the no_description string.
                if (textView != null)
                    textView.setText(description == null ? getString(R.string.no_description) : description);

                // Show artist heading and artist text
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                textView = (TextView) findViewById(R.id.artist_text);
                if (trackArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // Set status and cache progress
                updateStatus(track.uri);

                // The download progress bar stays only while the cache reports this URI as
                // DOWNLOADING, so showing another track hides a bar left over from the previous
                // one.
                if (getCacheStatus(track.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Set track total time
                if (track.duration > 0) {
                    // The total time uses the duration as given, while the seek bar maximum is
                    // that value times 1000; for example 90 gives a maximum of 90000.
                    // refreshPlayback later replaces the maximum with the service's duration for a
                    // loaded track.
                    setTotalTime(TimeFormatter.formatSeconds(track.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(track.duration * 1000);
                    }
                }

                // Saved progress is drawn first, and syncPlayerState runs last, so where it
                // applies the live service state overrides the cached status and position.
                updateProgress(track.uri);

                updateGotoItem();
                updateMenuItems();
                syncPlayerState();


                // The event names the podcast through podcastId and the track by its title.
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Updates status text from cached episode.
     */
    private void updateStatus(String filename) {
        // Without the cache service the status text is left as it is.
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
            setStatus(status);
        }
    }

    /**
     * Updates progress from cached episode.
     */
    private void updateProgress(String filename) {
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(filename);
            // A saved position of zero or below, or a missing seek bar, resets the display to
            // 0:00.
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                resetProgress();
            }
        }
    }

    /**
     * Updates goto current track menu item visibility.
     */
    private void updateGotoItem() {
        if (gotoCurrentItem != null) {
            boolean visible = false;
            // Visible only when the service is bound, a track is shown, this playlist is loaded in
            // the service and the playlist's current index differs from the shown one.
            if (audioService != null && currentTrack != -1) {
                if (isPlaylistActive()) {
                    if (!isCurrentTrack()) {
                        visible = true;
                    }
                }
            }
            // The menu is rebuilt only on a real change, so repeated broadcasts do not invalidate
            // it every time.
            if (gotoCurrentItem.isVisible() != visible) {
                gotoCurrentItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Updates visibility of the download, cancel and delete menu items.
     */
    private void updateMenuItems() {
        if (audioCacheService != null && playlist != null) {
            boolean invalidate = false;
            String filename = getCurrentUri();
            AudioItem item = playlist.getItem(currentTrack);
            // Download and cancel apply only to online items with no local copy, delete to one with
            // a local copy; everything else hides them.
            boolean showMenuItems = item != null && item.isRemote() && !audioCacheService.hasLocalFile(filename);

            // Each item is updated, and the menu invalidated, only when its visibility differs
            // from the computed value.
            if (downloadItem != null) {
                if (downloadItem.isVisible() != (showMenuItems && isDownloadable(filename))) {
                    downloadItem.setVisible(showMenuItems && isDownloadable(filename));
                    invalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                // Cancel here depends on DOWNLOADING alone, whereas onPrepareOptionsMenu also
                // shows it for QUEUED.
                if (cancelDownloadItem.isVisible() != (showMenuItems && isDownloading(filename))) {
                    cancelDownloadItem.setVisible(showMenuItems && isDownloading(filename));
                    invalidate = true;
                }
            }

            if (deleteItem != null) {
                if (deleteItem.isVisible() != (showMenuItems && audioCacheService.hasLocalFile(getCurrentUri()))) {
                    deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.hasLocalFile(getCurrentUri()));
                    invalidate = true;
                }
            }

            if (invalidate) {
                supportInvalidateOptionsMenu();
            }
        } else {
            // Without the cache service or a playlist, all three items are hidden, and the menu is
            // invalidated only if one of them was visible.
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
     * Syncs player (play, pause, progress) with current service state.
     */
    private void syncPlayerState() {
        // Reads the state from the bound service itself, the counterpart of updatePlaybackState,
        // which takes the state from a broadcast; with no service bound nothing changes.
        if (audioService != null) {
            // The pause button shows only while the service is playing.
            setControlsVisible(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                refreshPlayback();
                stopBlinking();
                // resolveStatus prefers the cache's status for the URI. A downloaded episode that
                // is playing therefore shows its cache status, and PLAYING appears only when the
                // cache reports NONE.
                setStatus(resolveStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                // A pause makes the current time blink and shows PAUSED.
                startBlinking();
                setStatus(CacheItem.CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlinking();
                // Stopped clears progress and shows the cache's status, or an empty line when the
                // cache reports NONE, because setStatus leaves STOPPED blank.
                setStatus(resolveStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrack);
                    if (item != null) {
                        // Buffering text appears only for an online episode that has no local
                        // copy, or when the cache service is not bound.
                        if (item.isRemote() && (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri))) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates controls and status for a playback state reported by the audio service.
     */
    private void updatePlaybackState(AudioService.PlaybackState state) {
        // Same branches as syncPlayerState, driven by the state named in a STATE_CHANGED broadcast
        // that has already been matched to the shown track.
        setControlsVisible(state == AudioService.PlaybackState.Playing);
        if (state == AudioService.PlaybackState.Playing) {
            refreshPlayback();
            stopBlinking();
            setStatus(resolveStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlinking();
            setStatus(CacheItem.CacheStatus.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlinking();
            setStatus(resolveStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(currentTrack);
                if (item != null) {
                    if (item.isRemote() && (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Refreshes playback controls.
     */
    private void refreshPlayback() {
        // The seek bar is looked up again on every call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                // playlistMatch and the local currentTrack, which shadows the field, decide
                // whether the live position or the saved progress is shown.
                boolean playlistMatch = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean currentTrack = playlistMatch && audioService.trackIndex == this.currentTrack;

                // A prepared service on the shown track supplies the maximum, position and total
                // time, and while it plays the one-second progressUpdater loop is started.
                if (audioService.isPrepared() && currentTrack) {
                    // Playlist is ready and current track matches what is showing
                    seekBar.setMax(audioService.getDuration());

                    int currentSeconds = audioService.getPosition();
                    if (currentSeconds > 0) {
                        seekBar.setProgress(currentSeconds);
                        setCurrentTime(TimeFormatter.format(currentSeconds));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int durationSeconds = audioService.getDuration();
                    // A duration of zero or below shows 0:00 as the total time.
                    setTotalTime(durationSeconds > 0 ? TimeFormatter.format(durationSeconds) : "0:00");

                    if (audioService.isPlaying()) {
                        // Check progress every second during playback
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Not active playlist or not playing current track - use saved progress
                    AudioItem localTrack = playlist != null ? playlist.getItem(this.currentTrack) : null;
                    // Otherwise the cache's saved progress for the shown track is drawn. Without
                    // the cache service or a track the bar goes to 0 and the time text is left
                    // unchanged.
                    if (audioCacheService != null && localTrack != null) {
                        int position = audioCacheService.getProgress(localTrack.uri);
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                }

                // Set listener to update progress in audio and cache services
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar touchedSeekBar) {}
                    @Override
                    public final void onStartTrackingTouch(SeekBar touchedSeekBar) {}
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user act. The service seeks only when it holds the
                        // shown track, while the time text and the cache's stored progress change
                        // either way. With the service unbound nothing happens, not even to the
                        // text.
                        if (fromUser) {
                            if (audioService != null) {
                                boolean playlistMatch = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                                boolean currentTrack = playlistMatch && audioService.trackIndex == Podcast24921_Episode.this.currentTrack;
                                if (playlistMatch && currentTrack) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));

                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(getCurrentUri(), progress);
                                }
                            }

                        }
                    }
                });

                // The buttons follow this check, so the pause button appears only when the service
                // is playing the shown track.
                setControlsVisible(audioService.isPlaying() && currentTrack);
            }
        }
    }

    /**
     * Starts blinking the current time.
     */
    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Stops blinking and shows the current time.
     */
    private void stopBlinking() {
        // Blinking is stopped only once the time text has been found, and the text is forced
        // visible so that a stop between runs cannot leave it hidden.
        if (blinkHelper != null && timeCurrentText != null) {
            blinkHelper.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets progress display.
     */
    private void resetProgress() {
        // The seek bar is found again if onStop cleared it; the time text resets even when no seek
        // bar exists.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Sets status message for the cache status.
     */
    private void setStatus(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY show an empty status line, and any other status shows its label.
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /** Sets status message. */
    private void setStatusText(String statusMessage) {
        // Used for messages that are not a plain status label, such as buffering, download sizes,
        // deletion and error text.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(statusMessage);
        }
    }

    /** Returns the cache status of the file. */
    private CacheItem.CacheStatus getCacheStatus(String filename) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(filename);
        }
        // With no cache service, the status is reported as NONE.
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Called when a track that is not downloading is shown, and when a download ends by
     * completion, cancellation or error.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /** Returns seekBar */
    private SeekBar getSeekBar() {
        // A lookup shared by every caller, so after onStop clears the field the bar is found again
        // on next use.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /** Returns the current seek position. */
    private int getSeekPosition() {
        // Without a seek bar, playback starts from 0.
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /** Sets total time */
    private void setTotalTime(String time) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(time);
        }
    }

    /** Sets current time */
    private void setCurrentTime(String time) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(time);
        }
    }

    /**
     * Returns the current uri.
     */
    private String getCurrentUri() {
        // An empty string comes back when there is no playlist or no item at currentTrack.
        // isCurrentFile and the broadcast handlers reject empty URIs, so that value never matches
        // a broadcast.
        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrack);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Returns true if the file is the one of the shown track.
     */
    private boolean isCurrentFile(String filename) {
        // Null or empty names never match, which keeps the empty URI from getCurrentUri from
        // matching anything.
        return filename != null && filename.length() > 0 && filename.equals(getCurrentUri());
    }

    /**
     * Pauses playback through the audio service.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            // Pause is sent only when the service holds this playlist at the shown index, and the
            // cache is marked PAUSED before the PAUSE intent goes out.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == currentTrack)) {
                // Playlist is active and the current track matches the active track, so we can pause playback
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
                }

                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Shows or hides control buttons
     */
    private void setControlsVisible(boolean isPlaying) {
        // These lookups repeat the ones in onCreate for any field that is still null.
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
            // Taps on the row follow the state. For example, isPlaying true hides play, shows
            // pause and routes row taps to pausePlayback; false does the reverse and routes them
            // to playWith.
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /** Resolves cache status, falling back to the default if the cache has none */
    private CacheItem.CacheStatus resolveStatus(String filename, CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus playlistStatus;
        if (audioCacheService != null) {
            playlistStatus = audioCacheService.getStatus(filename);
        } else {
            playlistStatus = CacheItem.CacheStatus.NONE;
        }

        // For example, a cache status of DOWNLOADED with default PLAYING gives DOWNLOADED, while a
        // cache status of NONE, or no cache service, gives PLAYING.
        if (playlistStatus != CacheItem.CacheStatus.NONE) {
            return playlistStatus;
        } else {
            return defaultStatus;
        }
    }

    /**
     * Stores the status, and the playback position if known, in the cache.
     */
    private void saveCacheStatus(String filename, CacheItem.CacheStatus status) {
        // Nothing is saved without a file name, the cache service and a playlist.
        if (filename != null && audioCacheService != null && playlist != null) {
            int seekPosition;
            // -1 marks an unknown position. The live position is saved with the status only when
            // the shown track is loaded in the service; otherwise only the status is stored.
            if (isTrackPlaying()) {
                seekPosition = audioService.getPosition();
            } else {
                seekPosition = -1;
            }
            if (seekPosition != -1) {
                audioCacheService.setProgressWithStatus(filename, seekPosition, status);
                return;
            }
            audioCacheService.setStatus(filename, status);
        }
    }

    /**
     * Follows downloads of the shown episode reported by the file downloader: progress,
     * cancellation and errors, each filtered to the shown URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Receiver for file downloader
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get action from calling Intent
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long contentLength = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

                    // With a known total size, the text shows the downloaded and total sizes and
                    // the bar is scaled in progress units. With a total of 0, only the downloaded
                    // amount is shown and the bar is left untouched.
                    if (contentLength > 0) {
                        // Status text shows progress and total sizes
                        setStatusText(TimeFormatter.formatProgress(context, progress, contentLength, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progressUnits = TimeFormatter.toProgressUnits(progress);
                        int totalUnits = TimeFormatter.toProgressUnits(contentLength);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalUnits);
                            downloadProgress.setProgress(progressUnits);
                            // Once the progress units reach or pass the total the bar is hidden;
                            // for example 50 of 100 stays visible and 100 of 100 becomes GONE.
                            downloadProgress.setVisibility(progressUnits < totalUnits ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Menu items are rechecked on each progress broadcast, since the download and
                    // cancel entries depend on the cache status.
                    updateMenuItems();
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    setStatus(CacheItem.CacheStatus.CANCELLED);

                    // Make the progress bar go away
                    hideDownloadProgress();
                    updateMenuItems();
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    // A non-empty error message from the broadcast is shown inside the
                    // error_message string; otherwise the generic ERROR label appears.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatus(CacheItem.CacheStatus.ERROR);
                    }

                    // Make the progress bar go away
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Reacts to cache events for the shown episode: cache loading, download start and end,
     * deletion, cancellation, errors and status changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Receiver for audio cache service
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get action from calling Intent
            String action = intent.getAction();
            // A LOADED broadcast for either of the two cache files this activity selects refreshes
            // the menu items.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast24921_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateMenuItems();
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the bar goes away, the menu
                // is rechecked, and DOWNLOADED is saved, with the live position if the service is
                // on this track.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // Make the progress bar go away
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatus(CacheItem.CacheStatus.DOWNLOADED);
                    saveCacheStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // The deleted message stays for 4500 ms before the runnable below restores the
                // real status.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // Set temporary status
                    setStatusText(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                // After the delay, a playing or paused service decides the label;
                                // otherwise the cache's status is used for whichever URI is shown
                                // at that moment.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatus(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatus(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatus(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatus(audioCacheService.getStatus(getCurrentUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    // Show toast
                    Toast.makeText(Podcast24921_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    setStatus(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatus(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
                    // The STATUS extra must be an exact CacheStatus constant name for valueOf; a
                    // missing extra is ignored.
                    String statusText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (statusText != null) {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusText);
                        setStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Class to handle play button click
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // The play button uses the preferred mode read in onStart.
            playWith(playerType);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24921");
        }
    }

    /**
     * Class to handle pause button click
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    @Override
    public void onBackPressed() {
        // finish is called before the default back handling, which also finishes the activity.
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restoration is left to the base class; the shown track comes back through the bundle
        // that onCreate reads.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saved under Track, the key onCreate reads back; -1 is saved when no track was shown.
        bundle.putInt("Track", currentTrack);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            // A playlist from the manager replaces the current one, but a null result keeps the
            // old list.
            Playlist newPlaylist = Podcast24921_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            // Only an explicit TRACK_INDEX changes the shown track; without one the previous track
            // stays, even if the playlist was replaced.
            int currentIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (currentIndex != -1) {
                showTrack(currentIndex);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist is fetched from the manager only when none is held, so one adopted from the
        // audio service is kept.
        if (playlist == null) {
            playlist = Podcast24921_PlaylistManager.getCurrentPlaylist();
        }
        int index;
        if (playlist != null) {
            // A track already shown, or restored from the bundle, is redrawn; otherwise the
            // launching intent's index is used, and -1 shows nothing.
            if (currentTrack != -1) {
                index = currentTrack;
                showTrack(index);
            } else {
                // Get index from calling Intent and show detail form
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // The play mode preference is read again on each start, so a change made in the
        // preferences screen applies on return.
        playerType = PodcastPreferences.getPlayMode(this);

        // Bind to service if necessary
        if (!serviceConnected && !serviceBindRequested) {
            serviceBindRequested = true;
            // The audio service is only bound here, not started; BIND_AUTO_CREATE creates it for
            // the binding, and startAndBind starts it when playback begins.
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            // The cache service is both started and bound, with BIND_IMPORTANT raising its
            // priority while bound. When it is already bound, the two cache files are selected and
            // merged again instead.
            cacheBindRequested = true;
            // Start and bind to the cache service
            Intent cacheStartIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheStartIntent);
            bindService(cacheStartIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24921_cache.dat");
        }

        // Register audio service receiver
        if (audioServiceReceiver == null) {
            // The filter lists every action that AudioServiceReceiver handles.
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

        // Register file downloader receiver
        if (fileDownloaderReceiver == null) {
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

        // Register audio cache service receiver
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
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Controls are refreshed with whatever service is bound now; a service that connects later
        // refreshes them again from onServiceConnected.
        refreshPlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public final void loadAds() {
        // The banner is loaded again into contentAdLayout, as in onCreate.
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // The cache save is requested first, while audioCacheService is still set, since the
        // unbind below clears it.
        super.onStop();

        // Request save of the cache
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbind from the services
        if (serviceConnected) {
            // The flags are reset with the unbind so that the next onStart binds again.
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Unregister receivers
        if (audioServiceReceiver != null) {
            // Receivers are unregistered and cleared so onStart registers fresh ones; while the
            // activity is stopped, broadcasts for this screen are not received.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // View references filled by lazy lookups are dropped; getSeekBar, refreshPlayback,
        // resetProgress and setStatus find them again.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        // The blink timer is stopped before the base class destroys the activity.
        blinkHelper.stop();
        super.onDestroy();
    }

    @Override
    public final String[] getActivityClasses() {
        // The list of activity classes comes from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void applyThemeColors(int headerColor, int accentColor) {
        // Header color
        if (headerColor != -1) {
            // A header color of -1 leaves the header as it is; any other value colors the
            // backgrounds of the controls and the episode header.
            Podcast24921_Episode.this.headerColor = headerColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(Podcast24921_Episode.this.headerColor);
            }
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(Podcast24921_Episode.this.headerColor);
            }
        }
        // The accent color is passed through unchanged; -1 makes applyColors take it from the
        // toolbar theme.
        applyColors(accentColor);

    }

    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24921_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The shared gate decides whether ads may be shown, queried with the key none.
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Applies the accent color to the playback controls and texts; -1 takes it from the toolbar theme.
     */
    private void applyColors(int accentColor) {
        // -1 takes the text color of the toolbar theme, and if that attribute resolves to 0 the
        // previous accent is kept; any other value is used directly.
        if (accentColor == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        // SRC_IN tints the play and pause icons with the accent while keeping their shapes.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView seekPos = (TextView) findViewById(R.id.time_current);
        if (seekPos != null) {
            seekPos.setTextColor(this.accentColor);
        }

        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(this.accentColor);
        }

        TextView seekDuration = (TextView) findViewById(R.id.time_total);
        if (seekDuration != null) {
            seekDuration.setTextColor(this.accentColor);
        }

        TextView playlistPos = (TextView) findViewById(R.id.track_text);
        if (playlistPos != null) {
            playlistPos.setTextColor(this.accentColor);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.accentColor);
        }
    }
}
