/*
 * Shows one podcast's episode list and drives playback and downloads through two bound services:
 * an audio service that plays tracks and a cache service that downloads and tracks them. onStart
 * binds both services and registers four local broadcast receivers, and onStop saves, cancels,
 * unbinds and unregisters in a fixed order. The playlist is built directly from resource arrays
 * or, when expandable, requested from a playlist manager service that loads or expands it and
 * answers by broadcast. Row context-menu entries encode the action as the group id and the track
 * index as the item id. Setting a track as a system sound runs a chain of settings and storage
 * permission requests that carries the pending action in two fields.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity registers itself as the list click, context-menu and adapter listener, so
 * PlaylistAdapter routes row taps, long presses and cache events back into the methods below.
 */
public class Podcast24919 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

    /** Whether download actions are offered in the item context menu */
    private static boolean downloadActionsEnabled = true;
    /**
     * Static, so one gate is shared by every instance of this screen; shouldShowAds asks it with
     * the key "none".
     */
    private static AndromoActivity.AdGate optionChecker = new AndromoActivity.AdGate();

    /** Status text shown in the track title view */
    private String statusText;

    /**
     * These three flags gate context-menu groups 1, 2 and 3 in onContextItemSelected; while a flag
     * is false its group does nothing and the handler still returns true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * Checked both when the context menu is built and when group 4 is handled, so turning it off
     * removes the entry and ignores any stray share selection.
     */
    private boolean canShareTrack = true;
    /**
     * Play or stream, from preferences
     */
    private PlayMode playerType = PlayMode.STREAM;
    /** Used for labeling the share intent */
    private int selectedIndex = -1;
    /** Connection to the audio service */
    private boolean audioServiceBound = false;
    /**
     * Set as soon as a bind is issued, so a second onStart before onServiceConnected arrives does
     * not bind twice; onStop resets it after unbinding.
     */
    private boolean serviceStartRequested = false;
    /**
     * Null until onServiceConnected runs and again after onDestroy, which is why nearly every use
     * below is guarded by a null check.
     */
    private AudioService audioService;
    /** Connection to the audio cache service */
    private boolean cacheBound;
    /**
     * Same role as serviceStartRequested, for the cache service; reset in onStop together with
     * cacheBound.
     */
    private boolean cacheStartRequested;
    /**
     * Set on connection and cleared in onStop; CacheSyncTask and isCachedFileAvailable copy it
     * into a local first, because onStop may null it while the background task runs.
     */
    private AudioCacheService audioCacheService;
    private CacheSnapshot pendingCacheInfo;
    /** Receivers for broadcast messages from the services */
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop, so each one is registered at most once per start/stop
     * cycle.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /** Background task that brings the cache states in line with the playlist */
    private CacheSyncTask cacheSyncTask;

    /** For dialogs (primarily track info) */
    private View trackInfoView;
    /** Saved information about the track shown in the track info dialog */
    int trackInfoScrollY;
    /**
     * These strings feed the track info dialog (id 2): fillTrackInfo sets them, onPrepareDialog
     * shows them, and onSaveInstanceState and onCreate carry them across recreation under matching
     * keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * For pending progress dialog
     */
    AudioItem pendingAudioItem;
    /**
     * The lookup started from onPrepareDialog for dialog 3; cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared by showTrackInfoDialog once a result
     * arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Last URI for which no track information could be retrieved
     */
    volatile String lastBadHtml;
    /** True if auto-play is pending */
    private boolean autoPlayPending;
    /** True if a playlist can be loaded in the background */
    private boolean playlistExpandable;

    /**
     * Set up in onCreate; several methods call recyclerView.getAdapter() without a null check and
     * so depend on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /** Refresh spinner when expanding playlist */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made while refreshMenuItem did not yet exist;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it is set when the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /** True if the track info dialog is shown */
    boolean showingTrackInfo;
    /**
     * May be replaced by the service's own instance when both describe the same playlist, so the
     * list and the service then share one object and its current index.
     */
    private Playlist playlist;
    /** Progress bar for current track */
    private SeekBar seekBar;
    /** Pending permission request type and item */
    private int pendingPermissionIndex = -1;
    /**
     * Holds the track index of the pending sound action, paired with pendingPermissionIndex; both
     * are -1 when nothing is pending.
     */
    private int pendingPermissionGroup = -1;
    /**
     * Updated from onPositionChanged only for real positions; -1 reports are ignored so the last
     * known position survives.
     */
    private int lastPlaybackPosition;
    /** True while the activity is being recreated for a configuration change */
    private boolean retainingInstance;

    private boolean showShareMenu = true;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, or -1 for none; whichever code path first has
     * both a playlist and the service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /** Audio service connection */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder is cast to ServiceBinder and the service read from its serviceRef, so
            // this only works with the binder this app's AudioService returns.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            audioServiceBound = true;
            initSeekBar();

            // Reconciles playlists: if the service already holds a non-empty one, this screen
            // adopts the service's instance only when it is the same playlist and otherwise leaves
            // it alone; if the service holds none or an empty one, it receives ours.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 2 is written every time this activity hands the service a
                        // playlist and is also sent as the PLAYER_TYPE extra, so the values stay
                        // consistent.
                        audioService.playerType = 2;
                        audioService.setActive(isCacheSyncEnabled());
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(isCacheSyncEnabled());
                }

                // Bring the cache states in line with what the service is doing
                startCacheSync();

                // An explicit track from the launch intent wins over the generic pending flag,
                // which starts from index 0; both are cleared so the play request is sent once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the menu so the go-to-current-track entry reflects the service that just
            // connected.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };
    /** Audio cache service connection */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // Same binder cast as the audio connection, reading the cache service from serviceRef.
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first and this podcast's own file merged into it;
            // onStart repeats the same pair when the service is already bound.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24919_cache.dat");

            // The service is marked active only when it is playing this screen's playlist, not
            // another one.
            if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // Giving the adapter the cache lets rows show download and progress state; onStop and
            // onServiceDisconnected take it away again.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The adapter's cache is set to null so rows stop reading from a service that is gone.
            cacheBound = false;
            pendingCacheInfo = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };
    /**
     * One toast is reused by setRepeatMode, so repeated taps replace its text instead of stacking
     * new toasts.
     */
    private Toast toast = null;
    private int cachedFlagsA = -536870913;
    private int cachedFlagsB = -536870913;
    private TextView titleView;
    private boolean blinkVisible = false;
    /** Blinks the elapsed time indicator */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    private TextView currentTimeView;
    /** Updates the seek bar and the elapsed time once a second while playing */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means none is known; the label then shows "0:00" rather
                    // than a formatted -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatPosition(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar nothing is updated or reposted; the runnable falls back to
                // initSeekBar.
                initSeekBar();
            }
        }
    };

    /**
     * Remembers the list position, the player state and the current track.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the saved "listIndex", defaulting to the top; refreshTrackList calls it
     * after every list update, so a refresh returns the user to the same place.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Also clears progressWhenReady so a later menu rebuild does not show the spinner again.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /** Shows the refresh spinner now, or as soon as the menu item exists. */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Asks the playlist manager service to expand the playlist from the track
     * resources and save it afterwards.
     */
    private void expandPlaylist() {
        // Builds an empty playlist description, places it as the manager's current playlist before
        // startService, then sends the four resource array ids and the JSON file name with
        // SAVE_AFTER_EXPANDING true. The answer arrives as PLAYLIST_EXPANDED or ERROR in
        // PlaylistManagerReceiver, which hides the spinner shown at the end.
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24919.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24919_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.path = "Podcast24919/podcast_playlist_407387_214224_24919";
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.shuffleMode = currentShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24919_Episode";
        Podcast24919_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24919_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24919_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24919_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24919_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24919_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    private void savePlaylistToFile() {
        // Hands the current playlist to the manager and asks the service to write it to the same
        // JSON file the load and expand requests use.
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24919.PlaylistManager.action.SAVE", null, this, Podcast24919_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24919_playlist.json");
        Podcast24919_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        // The request code keeps PendingIntents for different tracks distinct: Android treats
        // PendingIntents that differ only in extras as the same one, so reusing a code would
        // overwrite the earlier track's intent.
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        // Carries track index, player type 2, the playlist id when known, the manager's action
        // prefix, and the title only when non-empty.
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24919_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }
        // Nests a second PendingIntent that loads the playlist from the JSON file; it gets its own
        // request code from RequestCodes.next() for the same reason as above.
        Intent loadIntent = Podcast24919_PlaylistManager.createLoadIntent(context, "Podcast24919_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    @Override
    public final void onItemClick(int itemIndex) {
        // Negative indices, such as a click on no row, are ignored.
        if (itemIndex < 0) {
            return;
        }

        // Opens the episode screen for the tapped track; CLEAR_TOP reuses an existing instance in
        // the task, and the playlist is published to the manager beforehand. The launch goes
        // through AdLoader.showInterstitial with an IntentLauncher, so the ad step runs first.
        Intent aboutIntent = new Intent(this, Podcast24919_Episode.class);
        aboutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        aboutIntent.putExtra("TRACK_INDEX", itemIndex);
        Podcast24919_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, aboutIntent));
    }

    @Override
    protected final void onPositionChanged(int position, int extra) {
        // -1 means no position is known, so it never overwrites the last real one.
        if (position != -1) {
            lastPlaybackPosition = position;
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            boolean isCurrent;
            // Remote branch: the item is remote, not a local file, and has no downloaded copy.
            // Otherwise the play/pause/stop branch below is used.
            if (item != null && (item.isRemote() && !item.isLocalFile() && !audioCacheService.hasLocalFile(item.uri))) {
                if (downloadActionsEnabled) {
                    boolean canDownload = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus state = audioCacheService.getStatus(item.uri);
                        // Download is offered unless the item is QUEUED, DOWNLOADING, DOWNLOADED
                        // or PLAYING. Example: status NONE shows both download entries; STREAMING
                        // shows only plain Download (12), because download-and-play (11) is hidden
                        // while streaming.
                        canDownload = (state != CacheItem.CacheStatus.QUEUED) && (state != CacheItem.CacheStatus.DOWNLOADING)
                                && (state != CacheItem.CacheStatus.DOWNLOADED) && (state != CacheItem.CacheStatus.PLAYING);
                    }
                    if (canDownload) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                        }
                        contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
                    }
                }

                // Cancel is offered only while the item is actively DOWNLOADING, not while it is
                // QUEUED.
                if ((audioCacheService != null) && (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING)) {
                    contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }

                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus state = audioCacheService.getStatus(item.uri);
                    // Stream is offered unless the item is STREAMING, DOWNLOADING, DOWNLOADED or
                    // PLAYING, so a QUEUED item can still be streamed.
                    canStream = (state != CacheItem.CacheStatus.STREAMING) && (state != CacheItem.CacheStatus.DOWNLOADING)
                            && (state != CacheItem.CacheStatus.DOWNLOADED) && (state != CacheItem.CacheStatus.PLAYING);
                }
                if (canStream) {
                    contextMenu.add(14, index, 0, R.string.audio_context_menu_stream);
                }

                // A row counts as current only when the service holds this same playlist and this
                // index is its current one.
                isCurrent = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (isCurrent && audioService.isPlaying()) {
                    contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
                }
                // Stop appears while the current track plays or is paused, with rewind only past
                // position 0; any other row, including a stopped current one, gets rewind when the
                // cache holds saved progress above 0.
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
                    if ((audioService != null) && (audioService.getPosition() > 0)) {
                        contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                isCurrent = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                // This branch reads the state stored on the playlist rather than asking the
                // service.
                AudioService.PlaybackState status = playlist.playbackState;
                // Play is offered unless this row is the current track and already playing.
                if (!isCurrent || (status != AudioService.PlaybackState.Playing)) {
                    contextMenu.add(15, index, 0, R.string.audio_context_menu_play);
                }
                if (isCurrent) {
                    // Pause covers Preparing as well as Playing, and stop is shown in any state
                    // except Stopped.
                    if ((status == AudioService.PlaybackState.Playing) || (status == AudioService.PlaybackState.Preparing)) {
                        contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (status != AudioService.PlaybackState.Stopped) {
                        contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
                    }
                    if ((audioService != null) && (audioService.getPosition() > 0)) {
                        contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                }
                // Delete appears only when the cache holds a downloaded copy of this URI.
                if (item != null && audioCacheService.hasLocalFile(item.uri)) {
                    contextMenu.add(19, index, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added even when the cache service is not bound.
        if (canShareTrack) {
            contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        // The list of activity classes comes from a resource array rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24919_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads are shown only when the static gate allows them for the key "none".
        return optionChecker.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        // Loads the base ads first, then the banner into contentAdLayout; onCreate also loads a
        // banner into the same layout.
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // When sharing is enabled the share entry is pinned to the action bar with its icon;
        // otherwise it is removed.
        if (showShareMenu) {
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

        // The refresh item is kept and remembered only when needRefresh is set, so the spinner
        // helpers can reach it; a spinner requested earlier is shown now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu options) {
        MenuItem menuItem = options.findItem(R.id.goto_current_track);

        if (menuItem != null) {
            boolean isCurrent = false;
            if ((playlist != null) && (audioService != null)) {
                isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                isCurrent = isCurrent && (playlist.getCurrentIndex() != -1);
            }
            menuItem.setVisible(isCurrent);
        }
        return super.onPrepareOptionsMenu(options);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent launchIntent = null;

        switch (item.getItemId()) {
            // Opens the episode screen at the service's current track, or shows a toast when this
            // playlist is not the one playing or has no current index.
            case R.id.goto_current_track: {
                if ((playlist != null) && (audioService != null)) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (isCurrent && currentIndex != -1) {
                        launchIntent = new Intent(this, Podcast24919_Episode.class);
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        launchIntent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast24919_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (launchIntent != null) {
                    startActivity(launchIntent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.preferences: {
                launchIntent = new Intent(this, PodcastPreferences.class);
                startActivity(launchIntent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved first so that, when the expanded playlist arrives,
                // refreshTrackList scrolls back to it.
                saveListPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24919");
                handled = true;
                break;
            }
            // The repeat entries count as handled only when a playlist exists; they pass a null
            // message, so no toast appears.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String descriptionPrefix = "";
                // Share text when the service is active: its now-playing text, unless empty or
                // equal to the no_track string, then a space and the current item's URI. Example:
                // "Sermon 3" and URI u give listening_to("Sermon 3") + " " + u.
                if ((audioService != null) && audioService.isActive()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    if ((serviceTitle != null) && (serviceTitle.length() > 0) && !serviceTitle.equals(getString(R.string.no_track))) {
                        descriptionPrefix = getString(R.string.listening_to, serviceTitle);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        if (descriptionPrefix.length() > 0) {
                            descriptionPrefix += " ";
                        }
                        descriptionPrefix += playingItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    descriptionPrefix = describeTrack(playlist.getCurrentItem());
                }
                // Falls back to the app name when neither source gave any text.
                if (descriptionPrefix.length() == 0) {
                    descriptionPrefix = getString(R.string.listening_to, AppUtils.getAppName(this, selectedIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, descriptionPrefix);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                break;
            }
            case R.id.shuffle_mode_on: {
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Stop is sent as a service intent using the service's own action string and
                    // class; the item counts as handled even when no service is bound.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the "listening to" text for an item: title, then artist, album
     * and date in parentheses when present, then the URI.
     */
    private String describeTrack(AudioItem item) {
        String description = "";

        if (item != null) {
            String temp = item.title;
            if ((temp != null) && (temp.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String releaseDate = item.date;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasDate = (releaseDate != null) && (releaseDate.length() > 0);

                if (hasArtist || hasAlbum || hasDate) {
                    temp += " (";
                    if (hasArtist) {
                        temp += artist;
                        if (hasAlbum) {
                            temp += ", " + album;
                        }
                        if (hasDate) {
                            // DateParser.parse's result is used directly, so every date path here
                            // depends on it returning a Date.
                            Date date = DateParser.parse(releaseDate);
                            temp += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        temp += album;
                        if (hasDate) {
                            Date date = DateParser.parse(releaseDate);
                            temp += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        Date date = DateParser.parse(releaseDate);
                        temp += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    temp += ")";
                }
                // temp always starts with a non-empty title here, so a space always separates the
                // title part from the URI.
                if (temp.length() > 0) {
                    temp += " ";
                }
                description = temp + item.uri;
            } else {
                temp = item.uri;
                if ((temp != null) && (temp.length() > 0)) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /* Metoda za da zaredi play listata ot file-yt */
    private void loadPlaylistFromFile(long maxAgeMillis) {
        // Asks the manager to load the JSON playlist with a maximum age in milliseconds; the
        // answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the
        // receiver call expandPlaylist.
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24919.PlaylistManager.action.LOAD", null, this, Podcast24919_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24919_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by button index; the
        // cancel listener covers the back key and taps outside the dialog.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Replaces the progress dialog with the track info dialog for the given
     * item and the retrieved stream information.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
        // The pending fields are cleared at once, but the dialog switch is posted to the handler
        // so it runs on the main thread after the task callback returns.
        pendingTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 rather than only dismissing it makes the next
                    // showDialog(3) recreate it and rerun onPrepareDialog, which starts a fresh
                    // lookup.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastInfo;
        // TrackInfo2.empty() is compared by identity as the no-information marker. Real info puts
        // the song title two lines below the item title and builds five stream lines: online or
        // offline, current of max listeners, peak, max, and bitrate.
        if ((info != null) && (info != TrackInfo2.empty())) {
            String eol = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0 ? (item.title + eol + eol + info.getSongTitle()) : item.title);
            shoutcastInfo = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.maxListeners) + eol
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + eol
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            // Without info the stream section text is empty, so onPrepareDialog hides that
            // section.
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always blanked, so those sections are hidden unless values
        // were restored from saved state.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Returns true if the URI does not match the last URI for which no track
     * information could be retrieved.
     */
    private boolean hasNewBadHtml(String uri) {
        // A null URI also yields false, so the live-stream lookup is skipped and empty info is
        // shown straight away.
        return (uri != null) && (!uri.equals(lastBadHtml));
    }

    private boolean isCachedFileAvailable(String fileName) {
        // The field is copied into a local because CacheSyncTask calls this from a background
        // thread while onStop may null the field.
        AudioCacheService audioCacheService = this.audioCacheService;
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private static String formatPosition(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Looks the view up once and caches it; if the layout has no time_current view the text is
     * dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the track
     * the service is currently on selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() runs before the matches check on the service's playlist.
                Playlist.prepare();
                // If the service's playlist no longer matches the one shown, it is updated only
                // when it is the same playlist as the new one; an unrelated playlist is left
                // untouched.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when the new list has the same item there;
                    // otherwise it is found by item, then by URI. Example: service on index 5 and
                    // a new episode added at the top, so indexOf finds the item at 6.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new
                    // playlist's own current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied from the service so the rows and menus show the
                // real player state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private static boolean initSeekBar() {
        return false;
    }

    private static boolean updateNowPlayingText() {
        return false;
    }

    private static boolean isCacheSyncEnabled() {
        // Always true, so the setActive calls in onServiceConnected pass true.
        return true;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        // The loaded and expanded handlers apply this mode, so a new playlist always starts with
        // repeat OFF whatever it carried before.
        return Playlist.RepeatMode.OFF;
    }

    private static boolean updateModeIndicators() {
        return false;
    }

    private void startCacheSync() {
        // Each call starts a new task and keeps only the newest one in cacheSyncTask, which is the
        // one onStop cancels.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Creates or updates the list adapter, restores the list position and
     * starts any pending auto-play.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as all three listeners; later
            // calls pass in the current playlist and, when bound, the cache.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24919));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        // The list position is restored on every update, so a reload keeps the user's place.
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean servicePlaylistIsMine = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // paused on a different playlist. Example: service paused on this same playlist,
                // so nothing plays and the paused position is kept.
                if (audioService.isStopped() || audioService.isPaused() && !servicePlaylistIsMine) {
                    playTrackAt(autoPlayTrack);
                }
                // The requested track is cleared even when it was not played, so it never fires
                // later unexpectedly.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean servicePlaylistIsMine = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !servicePlaylistIsMine) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        // The local starts as SEQUENTIAL and is never null, so the result is SEQUENTIAL in every
        // case.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service and the playlist, then is stored by name under REPEAT_MODE
        // in a named preferences file with a synchronous commit.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // A toast appears only for a non-empty message, which is how the menu entries (null
        // message) stay silent while the repeat indicator announces each change.
        if ((message != null) && (message.length() > 0)) {
            if ((message != null) && (message.length() > 0)) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Gate for treating service events and prev/next as belonging to this screen.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 the settings permission was granted at install time, so no runtime check
        // is needed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A null manager counts as having telephony; otherwise any phone type other than 0 does.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Makes sure the storage permission is granted before setting the track
     * as a ringtone (1), notification sound (2) or alarm sound (3).
     */
    private void requestStoragePermission(int actionCode, int trackPosition) {
        // actionCode is the action code 1, 2 or 3 and doubles as the permission request code. trackPosition
        // is the track index. Both are kept for onRequestPermissionsResult.
        pendingPermissionIndex = actionCode;
        pendingPermissionGroup = trackPosition;
        // If the permission is missing, either a rationale dialog whose OK requests it or a direct
        // request follows, and the answer goes to onRequestPermissionsResult with the action code
        // as request code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int buttonIndex) {
                        switch (buttonIndex) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field at click time, which
                                // still holds the action code stored at the start of this method.
                                ActivityCompat.requestPermissions(Podcast24919.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionIndex);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionIndex = -1;
                                pendingPermissionGroup = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionIndex = -1;
                        pendingPermissionGroup = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, actionCode);
            }
        } else {
            // Already granted, so the action runs at once. Action codes map to sound types 1→1,
            // 2→2, 3→4; for example the alarm action (3) calls setTrackAsSound(i, 4).
            switch (actionCode) {
                case 1:
                    setTrackAsSound(trackPosition, 1);
                    break;
                case 2:
                    setTrackAsSound(trackPosition, 2);
                    break;
                case 3:
                    setTrackAsSound(trackPosition, 4);
                    break;
                default:
                    break;
            }
            pendingPermissionIndex = -1;
            pendingPermissionGroup = -1;
        }
    }

    private void showStatusText(String statusTextKey) {
        // The text is kept so onSaveInstanceState can restore it after recreation; the title view
        // is looked up lazily and reset elsewhere so it is found again.
        statusText = statusTextKey;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusTextKey);
        }
    }

    /**
     * Asks the user to allow this app to modify system settings.
     */
    private void requestWriteSettingsPermission(int actionCode, int trackPosition) {
        // The action and track are remembered before the dialog so onActivityResult with request
        // code 50 can continue into the storage permission step.
        pendingPermissionIndex = actionCode;
        pendingPermissionGroup = trackPosition;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int buttonIndex) {
                switch (buttonIndex) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // Opens the system screen where the user allows this package to modify
                        // system settings; its result returns with request code 50.
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionIndex = -1;
                        pendingPermissionGroup = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionIndex = -1;
                pendingPermissionGroup = -1;
            }
        });
    }

    /**
     * Sets the indexth track as the ringtone (1), notification sound (2) or
     * alarm sound (4).
     */
    private void setTrackAsSound(int index, int soundType) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and for ringtones (type 1) a device with telephony. Each failure shows its own
        // toast and stops.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the sound type are handed to
                    // SetRingtoneService, which replies through the ringtone broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /** Starts playing the track at the given index through the audio service. */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The playlist's current index changes even when nothing is then played because the
            // service or item is missing.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            // The item comes from the adapter, so this relies on onCreate having set up
            // recyclerView.
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
            // Saved cache progress for the URI is sent as SEEK_TO when it is 0 or more, so
            // playback resumes where the user left off.
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // Cleared so showStatusText looks the title view up again.
            titleView = null;
            // If the service is not bound yet, the same play intent is also used to bind, and the
            // connection then reconciles playlists.
            if (!audioServiceBound) {
                serviceStartRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private String getSoundTypeName(int soundType) {
        int nameId;
        // Type 4 names the alarm sound, 1 the ringtone and 2 the notification sound; anything else
        // throws IllegalArgumentException.
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    @Override
    public void onClick(View theView) {
        if (theView != null) {
            int id = theView.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play starts from the playlist's current index, or from 0 when there is no
                    // playlist.
                    int playIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    Analytics.logEvent("Podcast", "Play", "Podcast24919");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, previous is sent to it; otherwise only the
                // local selection moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service's next action when it holds this playlist,
                // otherwise a manual local advance.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF with a toast at each step; with no
                // playlist the mode counts as OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode newRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String newMessage;

                switch (newRepeatMode) {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        newMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(newRepeatMode, newMessage);
                        break;
                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        newMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(newRepeatMode, newMessage);
                        break;
                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        newMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(newRepeatMode, newMessage);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handler for taps on individual items in the context menu for the
     * list. The group identifies the action, the item id the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int selection = item.getItemId();

        if (selection == -1) {
            // Not invoked for a list item, so let the system handle it
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        // Group 6 is handled after this switch; every other group is an action code from
        // onCreateItemContextMenu or a sound-type request.
        if (group != 6) {
            switch (group) {
                case 1: {
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, selection);
                        } else {
                            requestWriteSettingsPermission(1, selection);
                        }
                    }
                    break;
                }
                case 2: {
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, selection);
                        } else {
                            requestWriteSettingsPermission(2, selection);
                        }
                    }
                    break;
                }
                case 3: {
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, selection);
                        } else {
                            requestWriteSettingsPermission(3, selection);
                        }
                    }
                    break;
                }
                case 4: {
                    if (!canShareTrack) {
                        break;
                    }
                    intent = null;
                    if (playlist != null) {
                        // The shared text comes from describeTrack, with the app name as fallback,
                        // just like the share menu item.
                        AudioItem selectedItem = playlist.getItem(selection);
                        if (selectedItem != null) {
                            String description = describeTrack(selectedItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppUtils.getAppName(this, selectedIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selection);
                        // Download-and-play applies only to remote, non-live items; the pending
                        // play intent gets a fresh request code so it cannot replace another
                        // track's intent.
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            int downloadPlayRequestCode = RequestCodes.next();
                            PendingIntent playIntent = buildPlayPendingIntent(this, playlist, selection, selectedItem.title, downloadPlayRequestCode);
                            if (playIntent != null) {
                                // When the cache service is bound it is called directly; otherwise
                                // a DOWNLOAD intent carrying the same URI, autoplay flag and play
                                // intent starts it.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownloadWithAutoplay(selectedItem.uri, false, true, playIntent);
                                } else {
                                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(intent);
                                }
                                Analytics.logEvent("Podcast", "Play", "Podcast24919");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selection);
                        // Plain download uses the same bound or unbound split as download-and-play
                        // but without autoplay.
                        if ((selectedItem != null) && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri, false);
                            } else {
                                intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancel needs the bound cache service; it has no intent fallback.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(selection);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }
                // Stream and play take the same path; the service and playTrackAt decide how the
                // item is played.
                case 14:
                case 15: {
                    playTrackAt(selection);
                    Analytics.logEvent("Podcast", "Play", "Podcast24919");
                    break;
                }
                case 16: {
                    // Pause and stop act only when the row is the service's current track in this
                    // same playlist, which is the condition under which the menu offered them.
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selection)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selection)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean updateNeeded = false;

                        // Rewinding the current track seeks the service to 0 and clears its saved
                        // progress; any other row only clears saved progress, which needs the
                        // cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selection)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(selection), 0);
                            }
                            updateNeeded = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(selection), 0);
                            updateNeeded = true;
                        }
                        if (updateNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selection);
                        if (selectedItem != null) {
                            // Delete uses the bound service when present, or a DELETE intent
                            // otherwise.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedItem.uri);
                            } else {
                                intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    // Not one of ours, let the system handle it
                    return super.onContextItemSelected(item);
                }
            }
        } else if (playlist != null) {
            // Group 6 stores the item and shows the progress dialog; onPrepareDialog for dialog 3
            // then starts the lookup.
            AudioItem selectedItem = playlist.getItem(selection);
            if (selectedItem != null) {
                pendingAudioItem = selectedItem;
                showDialog(3);
            }
        }
        // Returns true for every handled group, including sound actions that were gated off and a
        // group 6 request with no item.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Display display;
        Intent intent;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24919_activity_title);

        // The list is set up before any refreshTrackList call below, since that method returns
        // early without a recyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Keys here must match those written in onSaveInstanceState, including "LastBad7Html"
            // as spelled.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a lookup was under way, so the playlist is then loaded
            // with a maximum age of 0.
            if (pendingAudioItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status message is put back into the title view right away.
            if (statusText != null) {
                showStatusText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean activatedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only the explicit track from the intent survives creation; the generic pending flag
        // always starts false.
        autoPlayPending = false;

        // If the manager is idle: an expandable playlist is loaded from its file, with age 0 while
        // track info is involved and otherwise 24 h (86,400,000 ms); a non-expandable one is built
        // from resources and shown at once.
        if (!Podcast24919_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24919_track_types, R.array.Podcast24919_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylistFromFile((showingTrackInfo || trackInfoPending) ? 0 : 24 * 60 * 60 * 1000);
            } else {
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.path = "Podcast24919/podcast_playlist_407387_214224_24919";
                Playlist.PlaylistExpander resourceBuilder = playlistBuilder.fromResources(this, R.array.Podcast24919_track_files, R.array.Podcast24919_track_titles, R.array.Podcast24919_track_descriptions, R.array.Podcast24919_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24919_Episode";
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // The manager is busy, so its broadcast will deliver the playlist; expandability is
            // worked out only on a fresh start, and the spinner shows if it is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24919_track_types, R.array.Podcast24919_track_files);
                needRefresh = playlistExpandable;
            }
            if (Podcast24919_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is stored in lastRotation.
        display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;

        switch (dialogId) {
            case 3: {
                // Dialog 3 is an indeterminate progress dialog; cancelling it stops the lookup and
                // removes the dialog so the next request builds a fresh one.
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int buttonIndex) {
                        // Both OK and cancel clear showingTrackInfo, so onSaveInstanceState stops
                        // recording a scroll position for it.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }
        return dialog;
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled so its callback does not post dialogs for a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the action codes from requestStoragePermission; code 3 maps
        // to sound type 4. The track index comes from pendingPermissionGroup.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionGroup, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionGroup, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionGroup, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared after every result, granted or not, and also for codes
        // handled by the base class.
        pendingPermissionIndex = -1;
        pendingPermissionGroup = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used for the system settings screen; if the user granted the permission,
        // the remembered action continues into the storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionIndex != -1 && pendingPermissionGroup != -1) {
                    requestStoragePermission(pendingPermissionIndex, pendingPermissionGroup);
                }
            } else {
                pendingPermissionIndex = -1;
                pendingPermissionGroup = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position and player state are saved on every pause, which restoreListPosition
        // reads back.
        saveListPosition();
        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when the
        // instance is kept across a configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        TextView field;

        switch (dialogId) {
            case 2:
                // Nothing is filled when the dialog is not meant to be showing or its view has not
                // been inflated yet.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    return;
                }
                field = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (field != null) {
                    // An empty title falls back to the track_has_no_title string instead of a
                    // blank line.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        field.setText(trackInfoTitle);
                    } else {
                        field.setText(getString(R.string.track_has_no_title));
                    }
                }
                View label = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                field = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown only when its value is
                // non-empty and set GONE otherwise, so empty sections take no space.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (field != null) {
                        field.setText(trackInfoArtist);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                field = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (field != null) {
                        field.setText(trackInfoAlbum);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                field = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (field != null) {
                        field.setText(trackInfoYear);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                field = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (field != null) {
                        field.setText(trackInfoShoutcast);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                field = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (field != null) {
                        field.setText(trackInfoDescription);
                        field.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a post, so it runs after the
                        // description text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }
                return;
            case 3: {
                final AudioItem currentAudio = pendingAudioItem;
                if (currentAudio != null) {
                    // Live streams do a remote lookup unless this URI already gave no information,
                    // in which case empty info is shown straight away.
                    if (currentAudio.type.isLiveStream()) {
                        if (hasNewBadHtml(currentAudio.uri)) {
                            pendingAudioItem = currentAudio;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    if ((info == null) || (info == TrackInfo2.empty())) {
                                        // Don't keep asking for a page that has no track information
                                        lastBadHtml = currentAudio.uri;
                                    }
                                    showTrackInfoDialog(currentAudio, info);
                                }
                            };
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTask = task;
                            task.execute(currentAudio.uri);
                            return;
                        }
                        showTrackInfoDialog(currentAudio, TrackInfo2.empty());
                        return;
                    }
                    pendingAudioItem = currentAudio;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 info) {
                            showTrackInfoDialog(currentAudio, info);
                        }
                    };
                    // Assets are opened under the playlist folder. Example: folder "f" and URI
                    // "a.mp3" open "f/a.mp3"; an empty or null folder opens "a.mp3".
                    if (currentAudio.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String uri = currentAudio.uri;
                            String parentPath = playlist != null ? playlist.folder : null;
                            String path = ((parentPath != null) && !"".equals(parentPath)) ? parentPath + "/" + uri : uri;
                            task.execute(getAssets().openFd(path));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfoDialog(currentAudio, TrackInfo2.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any other item has its URI read by StreamInfoTask, whose listener shows the
                    // dialog.
                    StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                    pendingTask = streamInfoTask;
                    streamInfoTask.execute(currentAudio.uri);
                    return;
                }
                // With no pending item the progress dialog is simply removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist the ad loader is reset and the manager's stored status
        // decides: EXPANDED runs the expansion again, SAVED reloads with a 24 h maximum age,
        // anything else does nothing.
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Podcast24919_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(24 * 60 * 60 * 1000);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savdInstanceState) {
        super.onSaveInstanceState(savdInstanceState);

        // A pending item is saved as a Parcelable so onCreate can treat the lookup as still under
        // way.
        if (pendingAudioItem != null) {
            savdInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        savdInstanceState.putString("LastBad7Html", lastBadHtml);
        savdInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is kept.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savdInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savdInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savdInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savdInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savdInstanceState.putString("TrackInfoYear", trackInfoYear);
        savdInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savdInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savdInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savdInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savdInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savdInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter filter;

        // The play or stream mode is read again on every start, so changes made on the preferences
        // screen apply when returning.
        playerType = PodcastPreferences.getPlayMode(this);

        // The audio service is only bound with auto-create, not started, so the binding alone
        // keeps it alive here.
        if (!audioServiceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started and bound, with BIND_IMPORTANT, so as a started service it
        // keeps running after onStop unbinds it; when already bound, its cache files are selected
        // and merged again.
        if (!cacheBound && !cacheStartRequested) {
            cacheStartRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24919_cache.dat");
        }

        // Each filter lists the service's broadcast actions plus the default category; the
        // handlers tell the actions apart by string.
        if (cacheReceiver == null) {
            filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
            filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24919.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24919.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24919.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24919.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Podcast24919_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // Only the newest sync task is cancelled here.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            serviceStartRequested = false;
        }

        // The adapter drops the cache before the cache service is unbound, so rows stop reading
        // it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // The save request is made while the reference is still set, before the unbind below nulls
        // it.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheStartRequested = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so they are looked up again after the next start, and the
        // spinner is collapsed.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Listens for broadcast messages from the set ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Listens for messages from the playlist manager service about loading,
     * expanding and saving the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean keepPlaying;
            Playlist newServicePlaylist;
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24919.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or holds the old one, so it then gets the new instance.
                keepPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                newServicePlaylist = Podcast24919_PlaylistManager.getCurrentPlaylist();
                if (newServicePlaylist != null) {
                    // The new playlist gets the default repeat mode and current shuffle mode, is
                    // synced with the service, shown, and written back to the JSON file.
                    playlist = newServicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    savePlaylistToFile();
                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    updateModeIndicators();
                    initSeekBar();
                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from resources, which shows the spinner.
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24919.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                keepPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                newServicePlaylist = Podcast24919_PlaylistManager.getCurrentPlaylist();
                if (newServicePlaylist != null) {
                    // Same adoption steps as a load, but no save here, because expandPlaylist
                    // already asked the manager to save after expanding.
                    playlist = newServicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshSpinner();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24919.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24919.PlaylistManager.broadcast.ERROR".equals(action)) {
                String temp = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (temp != null) {
                    // Enum.valueOf throws for an unknown name; only ERROR_EXPANDING changes the
                    // screen, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(temp);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Listener for broadcast messages from the audio cache service */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Download started or updated
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Download completed
                String temp = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((temp != null) && (temp.length() > 0)) {
                    if (playlist != null) {
                        playlist.indexOfUri(temp);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                // File deleted
                String temp = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((temp != null) && (temp.length() > 0)) {
                    if (playlist != null) {
                        // The toast appears only when the deleted URI belongs to this playlist.
                        if (playlist.indexOfUri(temp) != -1) {
                            Toast.makeText(Podcast24919.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                // Cache loaded
                String temp = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the two cache files this screen selects and merges trigger a new sync and a
                // redraw.
                if ((temp != null) && (temp.equals("audio_cache.dat") || temp.equals("Podcast24919_cache.dat"))) {
                    startCacheSync();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Download cancelled
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String temp = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                // Cache errors are shown as toasts when the service supplies a non-empty message.
                if ((temp != null) && (temp.length() > 0)) {
                    Toast.makeText(Podcast24919.this, temp, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /** Listener for broadcast messages from the audio service */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Events are ignored unless the service holds this screen's playlist, so another
            // list's playback does not move this seek bar or redraw these rows.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position from the broadcast drives both the bar and the elapsed
                    // time label.
                    int audioIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(audioIndex);
                    setCurrentTimeText(formatPosition(audioIndex));
                    return;
                }
                initSeekBar();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                updateNowPlayingText();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Player errors are shown in the title view and kept for restoration by
                // showStatusText.
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Checks the cache entries of the playlist's items against the files on
     * storage and the audio service's state, and updates them where needed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... args) {
            // The service is read once into a local so a concurrent onStop nulling the field
            // cannot break the loop.
            AudioCacheService audioCacheService = Podcast24919.this.audioCacheService;
            boolean hasChanged = false;

            if ((playlist != null) && (audioCacheService != null)) {
                boolean storageReady = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean servicePlaylistIsMine = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist, the empty item is used, so no row
                    // counts as the current one.
                    AudioItem currentAudio = servicePlaylistIsMine ? audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = playlist.size();
                    // The loop checks isCancelled on every item, so onStop's cancel ends it early.
                    for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            String path = playlistItem.uri;
                            boolean isCurrentAudio = playlistItem.isSameAs(currentAudio);

                            if (audioCacheService.isCached(path)) {
                                CacheItem cacheItem = audioCacheService.getItem(path);
                                // An entry marked available whose storage is not ready or file is
                                // gone is marked unavailable.
                                if (cacheItem.available) {
                                    if (!(storageReady && isCachedFileAvailable(cacheItem.fileName))) {
                                        audioCacheService.setAvailable(path, false);
                                        hasChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageReady && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setAvailable(path, true);
                                    } else {
                                        audioCacheService.setStatus(path, CacheItem.CacheStatus.NONE);
                                    }
                                    hasChanged = true;
                                }

                                CacheItem.CacheStatus preferredState = cacheItem.status;
                                // Queued downloads are restarted when downloads are allowed, but
                                // only for remote items that are not live streams.
                                if (downloadAllowed && (preferredState == CacheItem.CacheStatus.QUEUED)) {
                                    if (playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                                        audioCacheService.startDownload(playlistItem.uri, false);
                                    }
                                } else if (((preferredState == CacheItem.CacheStatus.PLAYING) || (preferredState == CacheItem.CacheStatus.STREAMING))
                                        && (!servicePlaylistIsMine || !isCurrentAudio)) {
                                    // PLAYING or STREAMING on any item other than the service's
                                    // current one is stale and becomes STOPPED.
                                    audioCacheService.setStatus(path, CacheItem.CacheStatus.STOPPED);
                                    hasChanged = true;
                                }
                            }
                            if (servicePlaylistIsMine && isCurrentAudio) {
                                CacheItem.CacheStatus newState;
                                // The current item's status follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused; a stopped service
                                // leaves it as is.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheStatus.PAUSED;
                                }
                                audioCacheService.setStatus(path, newState);
                                hasChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only availability is checked; playback statuses
                    // are left alone.
                    int playlistSize = playlist.size();
                    for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            String path = playlistItem.uri;

                            if (audioCacheService.isCached(path)) {
                                CacheItem cacheItem = audioCacheService.getItem(path);

                                if (cacheItem.available) {
                                    if (storageReady && isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setAvailable(path, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setAvailable(path, true);
                                    } else {
                                        audioCacheService.setStatus(path, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                hasChanged = true;
                            }
                        }
                    }
                }
            }

            // hasChanged tells onPostExecute whether the rows need a redraw.
            return hasChanged;
        }

        @Override
        protected void onPostExecute(Boolean hasChanged) {
            // Redraws only when the task ran to completion, something changed, and the list still
            // exists.
            if (!isCancelled() && hasChanged && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
