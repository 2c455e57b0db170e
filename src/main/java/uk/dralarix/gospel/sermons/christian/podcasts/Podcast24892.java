/*
 * Drives the episode-list screen of one podcast: a RecyclerView of Playlist items shown through a
 * PlaylistAdapter, with playback handed to a bound AudioService and downloads to a bound
 * AudioCacheService. The playlist is either built directly from resource arrays in onCreate or
 * requested from the playlist manager service, whose answers arrive as local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist; that playlist goes to the adapter and, when
 * the player is on this podcast, to the player. Playlists pass between components through the
 * manager's static current playlist rather than inside intents. onStart binds both services and
 * registers four local receivers, and onStop saves, cancels the background CacheRefreshTask,
 * unbinds and unregisters, so those resources live only between the two calls. Context-menu and
 * options-menu choices become service intents, permission flows and dialogs, with the row position
 * carried as the menu item id and the action carried as the group id.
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
import android.support.v4.view.MenuItemCompat;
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

public class Podcast24892 extends AndromoActivity
        implements
        View.OnClickListener,
        EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterCacheListener {
    /**
     * Reacts to the audio service's local broadcasts, registered in onStart and unregistered in
     * onStop; it touches the screen only while the player is on this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another podcast's playback are dropped here, so the seek bar and
            // status text never show a different playlist's state.
            if (!isPlayingThisPlaylist()) return;
            // A state change is handled by redrawing every row, so each row's play, pause or stop
            // indicator is rebuilt from the current state.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need an existing seek bar; the same position in milliseconds
                // feeds both the bar and the formatted time label.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    // The label is looked up lazily and cached; onStop does not clear this field,
                    // only trackTitleView and seekBar.
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.format(pos));
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now-playing text change is ignored on this screen.
                return;
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // This branch runs for ERROR, since any action equal to ERROR also passes the
                // TRACK_CHANGED test; TRACK_CHANGED itself falls through with no effect. A null
                // message leaves the status line as it was.
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles each playlist entry's cache record with the files on storage and with the
     * player's state, off the UI thread; a true result means at least one record changed and the
     * list must be redrawn.
     */
    final class CacheRefreshTask extends AsyncTask {

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            // Reads the outer field once into a local, so a null written by onStop or
            // onServiceDisconnected during the loop does not affect this run.
            AudioCacheService cacheService = Podcast24892.this.cacheService;
            boolean result = false;
            if (playlist != null && cacheService != null) {
                // Both checks are taken once before the loop, so every entry in one run is judged
                // against the same storage and network state.
                boolean extStorageOk = StorageUtils.isExternalStorageAvailable();
                boolean isOnline = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    // Player-state adjustments below apply only when the player holds a playlist
                    // matching this one; otherwise trackPlaying is the empty item and no row
                    // counts as playing.
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    AudioItem trackPlaying = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int tracks = playlist.size();
                    // The loop checks isCancelled on each entry, so the cancel(true) in onStop
                    // ends the walk at the next entry.
                    for (int trackNum = 0; trackNum < tracks && !isCancelled(); trackNum++) {
                        AudioItem audioItem = playlist.getItem(trackNum);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isTrackPlaying = audioItem.isSameAs(trackPlaying);
                            // Entries without a cache record are skipped for file checks and only
                            // take part in the playing-state update further down.
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // An entry marked available is demoted when storage is missing or
                                // its file name is empty or points at no existing file.
                                if (cacheItem.available) {
                                    boolean statusOk = true;
                                    // The file path is resolved by the cache service from the
                                    // stored file name; checking existence here catches files
                                    // removed outside the app.
                                    if (!extStorageOk || cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        statusOk = false;
                                    }

                                    if (!statusOk) {
                                        cacheService.setAvailable(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean statusOk = true;
                                    if (!extStorageOk || cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        statusOk = false;
                                    }

                                    if (statusOk) {
                                        cacheService.setAvailable(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }

                                    result = true;
                                }

                                // cacheState comes from the record fetched before the updates
                                // above.
                                CacheItem.CacheStatus cacheState = cacheItem.status;
                                // Queued entries start downloading only when downloads are allowed
                                // now, and only for remote items that are not live streams.
                                if (isOnline && cacheState == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        cacheService.startDownload(audioItem.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheStatus.PLAYING || cacheState == CacheItem.CacheStatus.STREAMING)
                                        && (!samePlaylist || !isTrackPlaying)) {
                                    // A record still marked PLAYING or STREAMING for a track the
                                    // player is not on is reset to STOPPED, so a stale play
                                    // indicator disappears after the player moves on.
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    result = true;
                                }
                            }

                            // For the track the player is on, the record mirrors the live player:
                            // STREAMING or PLAYING while playing, PAUSED when paused, untouched
                            // otherwise.
                            if (samePlaylist && isTrackPlaying) {
                                if (audioService.isPlaying()) {
                                    AudioCacheService acService = cacheService;
                                    CacheItem.CacheStatus newState = audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                    acService.setStatus(uri, newState);
                                    result = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run; queued downloads and
                    // playing states wait until the service connects, when onServiceConnected
                    // starts a new task.
                    int tracks = playlist.size();

                    for (int trackNum = 0; trackNum < tracks && !isCancelled(); ++trackNum) {
                        AudioItem audioItem = playlist.getItem(trackNum);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.available) {
                                    boolean statusOk = true;
                                    if (!extStorageOk || cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        statusOk = false;
                                    }

                                    if (!statusOk) {
                                        cacheService.setAvailable(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean statusOk = true;
                                    if (!extStorageOk || cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        statusOk = false;
                                    }

                                    if (statusOk) {
                                        cacheService.setAvailable(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }

                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            // AsyncTask boxes this boolean as the Object passed to onPostExecute.
            return result;
        }

        @Override
        protected final void onPostExecute(Object objResult) {
            // Runs on the UI thread; a cancelled task or an unchanged cache leaves the list alone.
            Boolean result = (Boolean) objResult;
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Handles the cache service's local broadcasts about downloads, deletions, cache file loading
     * and errors.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any status change redraws the whole list, since the adapter shows per-row cache
            // state.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The deletion toast appears only when the deleted uri belongs to this playlist,
                // so deletions made from other podcasts stay silent here.
                if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                    String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                    // indexOfUri returns -1 when the uri is not in the playlist.
                    if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast24892.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                    // Only the two cache files this activity selects and merges in onStart and
                    // onServiceConnected trigger a refresh; loads of other podcasts' cache files
                    // are ignored.
                    String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                    if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast24892_cache.dat"))) {
                        // A fresh task is created each time because an AsyncTask instance can
                        // execute only once.
                        cacheRefreshTask = new CacheRefreshTask();
                        if (cacheRefreshTask != null) {
                            cacheRefreshTask.execute();
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)
                        && "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                    // Error text from the cache service is shown as a long toast when present and
                    // non-empty; CANCELLED broadcasts do nothing.
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Podcast24892.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // DOWNLOADED and ALREADY_IN_CACHE land here; the uri is looked up in the playlist
                // and nothing on screen changes.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            }

        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a failed load triggers expansion, and expansion errors stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24892.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the player's
                // playlist with the old one; it is true when the player has no playlist or is on
                // this podcast.
                boolean podcastPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Loaded playlists always start with repeat off and the shuffle mode from
                // getShuffleMode, whatever was stored with them.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes its result through a static holder rather than the
                // broadcast, so a null there means nothing to apply.
                Playlist loadedPlaylist = Podcast24892_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Called after the field is replaced, so inside loadAndSetPlaylist the
                    // activity's playlist is already the loaded one.
                    loadAndSetPlaylist(Podcast24892.this, playlist);
                    refreshList();
                    // Writes the adjusted playlist back through the manager so the saved file
                    // carries the repeat and shuffle modes just set.
                    savePlaylist();
                    // When the player was on this podcast it is pointed at the new instance, so
                    // both share one playlist object.
                    if (podcastPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Menu items such as go-to-current-track depend on the playlist and player, so
                    // the menu is rebuilt.
                    supportInvalidateOptionsMenu();
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the playlist is rebuilt from the bundled
                // resource arrays.
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24892.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, minus the save, because expandPlaylist already asks the
                // manager to save after expanding.
                boolean podcastPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast24892_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    loadAndSetPlaylist(Podcast24892.this, playlist);
                    refreshList();
                    if (podcastPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner started by expandPlaylist stops once the expanded playlist arrives,
                // even if the holder was empty.
                stopRefreshAnimation();
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24892.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // PLAYLIST_SAVED needs no action; of the error statuses only ERROR_EXPANDING stops
                // the spinner.
                if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24892.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String extra = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                    if (extra != null) {
                        // Enum.valueOf throws IllegalArgumentException for a name with no matching
                        // constant.
                        PlaylistStatus status = PlaylistStatus.valueOf(extra);
                        switch (status) {
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

        }
    }

    /**
     * Registered in onStart for ringtone-set and ringtone-error broadcasts; onReceive takes no
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Static, so it is shared by every instance; it gates the download entries in the item context
     * menu.
     */
    private static boolean cacheMenuEnabled = true;

    /**
     * Static gate consulted by shouldShowAds.
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

    /**
     * Text last shown in the track title view; saved under StatusText and restored in onCreate.
     */
    private String trackTitle;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most UI paths test it
     * for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound and binding flags together stop onStart from binding a service twice; both are reset
     * in onStop after unbinding.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * Valid only between onServiceConnected and onStop, which nulls it after unbinding.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * All four receivers use this local manager, so they only see broadcasts sent inside this app
     * process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced whenever a new refresh starts; onStop cancels the latest one.
     */
    private CacheRefreshTask cacheRefreshTask;

    // Track info dialog
    private View trackInfoView;
    /**
     * Track info fields feed dialog 2 in onPrepareDialog and are saved and restored across
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while dialog 3 is pending, saved under
     * GettingTrackInfo.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml against a uri; saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes through the playlist manager; it decides whether onStop saves
     * and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the playlist and the player are ready.
     */
    private boolean autoPlayFirst;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean returningFromConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item from the options menu; null until the menu is created or when refresh is
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner should run once the menu item exists.
     */
    private boolean progressVisible;
    /**
     * Whether the options menu keeps the refresh item.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is meant to be visible; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSnapshot cacheStatus;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int selectedPosition;
    /**
     * Passed to AppUtils.getTitle when building fallback share text.
     */
    int lastRowIndex = -1;
    /**
     * Holds the pending permission request code (1, 2 or 3) and row across permission dialogs and
     * the system settings screen; -1 means none.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    /**
     * One toast reused by setRepeatMode, so repeated taps replace the text instead of queueing
     * toasts.
     */
    private Toast toast = null;
    private int lastSeekPosition = -536870913;
    private int lastPlayPosition = -536870913;
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean ringtoneAllowed = false;
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean timeTextVisible = false;
    /**
     * Created when the activity is constructed, so posted work runs on the activity's main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is
     * cleared once used.
     */
    private int autoPlayIndex = -1;

    /**
     * Receives the AudioService binding; once connected it reconciles playlists, refreshes cache
     * state and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is this app's ServiceBinder; its serviceRef reference is dereferenced to
            // reach the service object.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;

            // set up playlist
            if (playlist != null && audioService != null) {
                // Three cases: the player has a matching non-empty playlist, which is adopted; it
                // has none or an empty one, which is replaced by ours; or it has a different
                // non-empty one, which is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance makes the activity and the player share the
                    // same current index and playback state.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A player with no playlist or an empty one is given this podcast's playlist
                    // and marked active.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Cache state is reconciled now that the player's current track is known.
                cacheRefreshTask = new CacheRefreshTask();
                if (cacheRefreshTask != null) {
                    cacheRefreshTask.execute();
                }

                // A track index from the intent wins over playing the first track; both requests
                // are cleared so they run once.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The go-to-current-track item depends on the player, so the menu is rebuilt.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService field keeps its last value.
            audioServiceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding, selects the shared cache, merges this podcast's
     * cache file and starts a refresh.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache is selected before this podcast's cache file is merged into it; the
            // LOADED broadcasts for these files start further refreshes in
            // AudioCacheServiceReceiver.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24892_cache.dat");
            // If the player is already on this podcast it is marked active again.
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // The adapter reads per-row download state from the cache service once attached.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            // Runs regardless of whether the audio service is bound; without it the task only
            // checks files.
            cacheRefreshTask = new CacheRefreshTask();
            if (cacheRefreshTask != null) {
                cacheRefreshTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The adapter's cache reference is dropped so rows no longer read from a disconnected
            // service.
            cacheServiceBound = false;
            cacheStatus = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    // Toggles the visibility of the current time text
    private BlinkTimer seekBarHider = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // Each run applies the current flag and then inverts it, so successive runs
                // alternate the label between visible and invisible, starting with invisible.
                if (timeTextVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    /**
     * Polls the player's position into the seek bar and time label, rescheduling itself every 1000
     * ms while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // With no player the polling chain ends.
            if (audioService == null) return;

            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 is still given to the seek bar, while the label shows 0:00
                // instead of formatting -1.
                if (position != -1) {
                    seekBar.setProgress(position);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }

                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.format(position));
                    }
                } else {
                    seekBar.setProgress(position);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }

                    if (timeCurrentView != null) {
                        timeCurrentView.setText("0:00");
                    }
                }

                // Rescheduling only while playing lets the chain end by itself on pause or stop; a
                // null seek bar ends it too.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Collapses the refresh item's action view and clears the pending flag so a later menu rebuild
     * does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressVisible = false;
    }

    /**
     * Asks the playlist manager service to save the current playlist to
     * Podcast24892_playlist.json.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24892.PlaylistManager.action.SAVE",
                null, this, Podcast24892_PlaylistManager.class);
        saveIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24892_playlist.json");
        // The playlist travels through the manager's static holder, so it is set before the
        // service is started.
        Podcast24892_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent; callers pass a fresh request code from
     * RequestCodes.next so separate PendingIntents for different tracks are not merged by the
     * system.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int selectedPosition,
                                                String intentTitle, int requestCode) {
        Intent playIntent = buildPlayIntent(context, playlist, selectedPosition, intentTitle);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds the AudioService PLAY intent for one track, with player type 2, the playlist id, the
     * manager's action prefix, an optional title and a PendingIntent that asks the manager to load
     * the saved playlist.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int selectedPosition,
                                          String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", selectedPosition);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }

        // The prefix is sent with the play request alongside the load intent.
        String actionPrefix = Podcast24892_PlaylistManager.getActionBase();
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
        if (title != null && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }

        // The load request is wrapped in its own PendingIntent with a fresh request code and
        // attached to the play intent.
        Intent loadIntent = Podcast24892_PlaylistManager.createLoadIntent(context, "Podcast24892_playlist.json");
        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
        return intent;
    }

    /**
     * Builds share text of the form title (artist, album, date) uri and formats it into the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String objTitle = audioItem.title;
            // With a title the text is title, an optional bracketed list and the uri; without a
            // title it is just the uri, or empty when the uri is empty too.
            if (objTitle != null && objTitle.length() > 0) {
                String objText = objTitle;
                String objArtist = audioItem.artist;
                String objAlbum = audioItem.album;
                String objYear = audioItem.date;
                boolean hasArtist = objArtist != null && objArtist.length() > 0;
                boolean hasAlbum = objAlbum != null && objAlbum.length() > 0;
                boolean hasYear = objYear != null && objYear.length() > 0;
                // Only present parts go in the brackets, separated by commas; for example title T,
                // artist Ar, no album and no date gives T (Ar) followed by a space and the uri.
                if (hasArtist || hasAlbum || hasYear) {
                    objText = objText + " (";
                    if (hasArtist) {
                        objText = objText + objArtist;
                        if (hasAlbum) {
                            objText = objText + ", " + objAlbum;
                        }

                        if (hasYear) {
                            // The date string is parsed and then shown as a localized date with
                            // abbreviated names.
                            Date outDate = DateParser.parse(objYear);
                            objText = objText + ", " + DateUtils.formatDateTime(this, outDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        objText = objText + objAlbum;
                        if (hasYear) {
                            Date outDate = DateParser.parse(objYear);
                            objText = objText + ", " + DateUtils.formatDateTime(this, outDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date outDate = DateParser.parse(objYear);
                        objText = objText + DateUtils.formatDateTime(this, outDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    objText = objText + ")";
                }

                // objText always holds at least the title here, so the space before the uri is
                // always added.
                if (objText.length() > 0) {
                    objText += " ";
                }

                objText += audioItem.uri;
                nowPlayingText = objText;
            } else {
                String objFile = audioItem.uri;
                if (objFile != null && objFile.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // The final text passes through the listening_to format string even when nowPlayingText is
        // empty.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Asks the playlist manager to load Podcast24892_playlist.json, passing the largest acceptable
     * age in milliseconds; the outcome arrives through PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24892.PlaylistManager.action.LOAD",
                null, this, Podcast24892_PlaylistManager.class);
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24892_playlist.json");
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Shows an OK and Cancel dialog; both buttons call the same listener, which tells them apart
     * by its which argument.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create();
        alertDialog.show();
    }

    /**
     * Fills the track info fields from an item and an optional server metadata record, then swaps
     * the progress dialog for the info dialog.
     */
    private void prepareTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The pending task and item are cleared at once, so the progress dialog's cancel handler
        // no longer finds a task to cancel.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // The dialog changes are posted to the main-thread handler, so the callback may arrive
            // from any thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog 3 before dialog 2 opens.
                    removeDialog(3);
                    String shoutcastText = "";

                    // The TrackInfo2 section is built only when info is not the shared empty
                    // instance. The comparison is by reference.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // With a server song title, the title field becomes the item title, a
                        // blank line and the song title.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds a five-line block: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        shoutcastText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog fills the view and a recreation
                    // reopens the dialog.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * True for any non-null value that differs from lastBadHtml; with lastBadHtml null every
     * non-null value counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Updates the title line and remembers the text so onSaveInstanceState can persist it.
     */
    private void setStatusText(String text) {
        trackTitle = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }

    }

    /**
     * Runs a set-as-sound request once write-storage permission is held, asking for it first when
     * missing; id 1, 2 or 3 selects sound type 1, 2 or 4.
     */
    private void checkStoragePermission(int id, int trackIndex) {
        pendingPermissionRequest = id;
        pendingTrackIndex = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when the permission is not
        // yet held.
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When Android says a rationale should be shown, the app explains first and only
            // requests on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // -2 is the negative button and -1 the positive; declining clears
                                // the pending request.
                                switch (which) {
                                    case -2:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    // The stored request code becomes the permission request code,
                                    // so onRequestPermissionsResult can map it back to a sound
                                    // type.
                                    case -1:
                                        ActivityCompat.requestPermissions(Podcast24892.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionRequest);
                                        return;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the system permission prompt appears directly, with the
                // request id as code.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        id);
            }
        } else {
            // Permission already held, so the sound is set at once: for example id 3 with row 7
            // calls setAsSound(7, 4).
            switch (id) {
                case 1:
                    setAsSound(pendingTrackIndex, 1);
                    break;
                case 2:
                    setAsSound(pendingTrackIndex, 2);
                    break;
                case 3:
                    setAsSound(pendingTrackIndex, 4);
                    break;
                default:
                    break;
            }

            // The pending values are cleared once the request has run.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need for the write-settings permission and, on OK, opens the system screen for
     * it; the stored request resumes in onActivityResult.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int trackIndex) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                return;
                            case -1:
                                // ACTION_MANAGE_WRITE_SETTINGS opens the per-app write-settings
                                // screen for the package named in the data uri.
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                // Request code 50 is matched in onActivityResult, so the two must
                                // stay equal.
                                startActivityForResult(settingsIntent, 50);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface event) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Validates a row and hands it to SetRingtoneService with the playlist folder and sound type;
     * each failure shows a toast and returns.
     */
    private void setAsSound(int trackIndex, int soundType) {
        // Checked first, so without mounted storage no other check runs and the toast names the
        // sound type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    // Live streams have no fixed file to use as a sound.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type (1) needs telephony; notification and alarm sounds
                    // are allowed on devices without it.
                    if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item is put into the intent as an extra, which needs AudioItem to be
                    // Parcelable or Serializable.
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the episode screen for a tapped row, after an interstitial ad if one is shown.
     */
    @Override
    public final void onItemClick(int selectedPosition) {
        // Negative positions are ignored.
        if (selectedPosition >= 0) {
            Intent episodeIntent = new Intent(this, Podcast24892_Episode.class);
            // CLEAR_TOP reuses an episode screen already on the back stack instead of stacking
            // another.
            episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            episodeIntent.putExtra("TRACK_INDEX", selectedPosition);
            // The episode screen reads the playlist from the manager's static holder, so it is set
            // before launching.
            Podcast24892_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.showInterstitial(this, new IntentLauncher(this, episodeIntent));
        }
    }

    /**
     * Makes a row current and, when the player is bound, sends it a play request for that row,
     * resuming at the cached position when one exists.
     */
    private void playTrack(int selectedPosition) {
        if (playlist != null) {
            // The index is set even when the player is unavailable, so the highlighted row still
            // moves.
            playlist.setCurrentIndex(selectedPosition);
        }

        // The item comes from the adapter, so a missing adapter means no playback is started.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(selectedPosition);
        }

        // The player is given this playlist and marked active before the play request, so the
        // index refers to this podcast.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", selectedPosition);
            if (cacheService != null) {
                // A negative progress means no stored position; 0 or more is passed as the seek
                // target.
                int progress = cacheService.getProgress(audioItem.uri);
                if (progress >= 0) {
                    audioServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                }
            }

            // Started as well as bound, so playback continues after this activity unbinds in
            // onStop.
            startService(audioServiceIntent);
            // Clearing the cached view makes setStatusText look it up again.
            trackTitleView = null;
            // If the player is not bound yet, the same intent is used to bind it and
            // playerConnection finishes setup on connect.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(audioServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }

    /**
     * Maps sound type 1, 2 or 4 to the ringtone, notification or alarm string; any other value
     * throws IllegalArgumentException.
     */
    private String soundTypeName(int soundTypeName) {
        int resourceId;
        switch (soundTypeName) {
            case 1:
                resourceId = R.string.ringtone;
                break;
            case 2:
                resourceId = R.string.notification_sound;
                break;
            case 4:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundTypeName);
        }

        return getString(resourceId);
    }

    /**
     * Applies a repeat mode to the player and the playlist, stores it in shared preferences and
     * optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // The mode is stored under REPEAT_MODE in the SoundBoardActivity preferences file, shared
        // with any other code using that file name.
        SharedPreferences soundBoardPrefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (soundBoardPrefs != null) {
            SharedPreferences.Editor soundBoardPrefsEditor = soundBoardPrefs.edit();
            if (soundBoardPrefsEditor != null) {
                soundBoardPrefsEditor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously before returning.
                soundBoardPrefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            // The toast is created once and reused; a null or empty message skips it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }

    }

    /**
     * Hands a freshly loaded playlist to the player, carrying over which track is playing when the
     * player held an equivalent playlist with different content.
     */
    static void loadAndSetPlaylist(Podcast24892 activity, Playlist audioServicePlaylist) {
        // Nothing happens without a bound player or a new playlist.
        if (activity.audioService != null && audioServicePlaylist != null) {
            Playlist currentPlaylist = activity.audioService.getPlaylist();
            if (currentPlaylist != null) {
                // Playlist.prepare runs before the matches and isSamePlaylist comparisons below.
                Playlist.prepare();
                // If the player's playlist matches the activity's playlist, no index remapping is
                // needed.
                if (!currentPlaylist.matches((Object) activity.playlist)) {
                    // A player holding a different podcast is left untouched and keeps its own
                    // playlist.
                    if (!currentPlaylist.isSamePlaylist(audioServicePlaylist)) return;
                    // The player's index is kept only if the new list holds the same item at that
                    // index; otherwise it is searched by item, then by uri.
                    int playingIndex = currentPlaylist.getCurrentIndex();
                    // Example: the player is on index 5, and the new list has one new episode at
                    // the top, so index 5 holds a different item; indexOf then finds the playing
                    // episode at 6.
                    if (playingIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(playingIndex), activity.audioService.getCurrentItem())) {
                        AudioItem currentTrack = activity.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            playingIndex = audioServicePlaylist.indexOf(currentTrack);
                            if (playingIndex == -1) {
                                playingIndex = audioServicePlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's current index as it
                    // was.
                    if (audioServicePlaylist.isValidIndex(playingIndex)) {
                        audioServicePlaylist.setCurrentIndex(playingIndex);
                    }
                }

                // The player's state is copied into the new list so the rows show the correct play
                // indicator.
                audioServicePlaylist.playbackState = activity.audioService.getState();
            }

            // Also reached when the player had no playlist at all.
            activity.audioService.setPlaylist(audioServicePlaylist);
            activity.audioService.playerType = 2;
        }

    }

    /**
     * Attaches or updates the adapter, restores the saved scroll position, then runs a pending
     * auto-play when the player is bound.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        // The adapter is created on first use with the podcast row layout; later calls only swap
        // its playlist and cache.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast24892));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }

        // Restored on each refresh, so a reloaded list returns to the saved first row.
        restoreScrollPosition();
        // Without a bound player the auto-play requests stay pending for playerConnection.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                // Playing a track specified in the intent
                boolean podcastPlaying = playlist.matches(audioService.getPlaylist());
                // Auto-play starts only if the player is stopped, or paused on another playlist
                // (the && binds tighter); it never interrupts playback in progress.
                if (audioService.isStopped() || audioService.isPaused() && !podcastPlaying) {
                    playTrack(autoPlayIndex);
                }

                // The requested index is cleared even when playback was not started, so it runs at
                // most once.
                autoPlayIndex = -1;
            } else if (autoPlayFirst) {
                boolean podcastPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !podcastPlaying) {
                    playTrack(0);
                }
            } else return;

            // Reached only after one of the two auto-play branches.
            autoPlayFirst = false;
        }
    }

    /**
     * Returns SEQUENTIAL as set on the first line; the playlist and player fallbacks run only if
     * that starting value were null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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

    /**
     * Scrolls to the row saved under listIndex in this activity's preferences, 0 when nothing was
     * saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences listPrefs = this.getPreferences(MODE_PRIVATE);
        if (listPrefs != null) {
            int index = listPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, and the playlist's playback state and current track, to
     * this activity's preferences.
     */
    private void saveListPosition() {
        if (layoutManager == null) return;

        // -1 means no row is fully visible, for example mid-scroll on a tall row, and is stored as
        // 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) index = 0;
        SharedPreferences listPrefs = this.getPreferences(MODE_PRIVATE);
        if (listPrefs != null) {
            SharedPreferences.Editor listPrefsEdit = listPrefs.edit();
            if (listPrefsEdit != null) {
                listPrefsEdit.putInt("listIndex", index);
                if (playlist != null) {
                    // playbackState.name() assumes a non-null state on the playlist.
                    listPrefsEdit.putString("playerState", playlist.playbackState.name());
                    listPrefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                }

                listPrefsEdit.commit();
            }
        }
    }

    /**
     * True only when the player's playlist matches this activity's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            if (playlist.matches(audioService.getPlaylist())) return true;
        }

        return false;
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A device counts as a phone unless the telephony manager exists and reports PHONE_TYPE_NONE;
     * a missing manager counts as telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }

        return true;
    }

    /**
     * Compares with the literal value of Environment.MEDIA_MOUNTED; read-only storage does not
     * count.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * Expands the refresh item's action view, or, before the menu exists, records that
     * onCreateOptionsMenu should start it.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressVisible = false;
        } else {
            progressVisible = true;
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays, save it, and
     * report through PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24892.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Podcast24892_PlaylistManager.class);
        // The expander's playlist is published as the current playlist before the service is
        // started, with repeat off and the current shuffle mode.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Podcast24892/podcast_playlist_407387_214224_24892";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.itemClassName = Podcast24892_Episode.class.getName();
        Playlist expandedPlaylist = playlistExpander.build();
        Podcast24892_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        // Only the resource ids travel in the intent; the manager reads the arrays itself.
        playlistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24892_track_files);
        playlistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24892_track_titles);
        playlistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24892_track_descriptions);
        playlistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24892_track_types);
        playlistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24892_playlist.json");
        // Saving is done by the manager, which is why the PLAYLIST_EXPANDED handler does not call
        // savePlaylist.
        playlistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshAnimation();
    }

    /**
     * Stores the id as selectedPosition unless it is -1.
     */
    @Override
    protected final void applyThemeColors(int id, int flags) {
        if (id != -1) {
            selectedPosition = id;
        }

    }

    /**
     * Builds the per-row context menu; each entry's group id names the action and its item id is
     * the row position, read back in onContextItemSelected.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions produce an empty menu without even the share entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service only the share entry can appear.
            if (cacheService != null) {
                boolean isCurrentTrack = true;
                // Remote items with no local copy get download, stream and transport entries;
                // local or already downloaded items go to the else branch.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                        && !cacheService.hasLocalFile(audioItem.uri)) {
                    // When cacheMenuEnabled is false the download entries are left out.
                    if (cacheMenuEnabled) {
                        CacheItem.CacheStatus downloadState;
                        // Downloading is offered unless the item is queued, downloading,
                        // downloaded or playing.
                        boolean canDownload = cacheService != null
                                && (downloadState = cacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.QUEUED
                                && downloadState != CacheItem.CacheStatus.DOWNLOADING
                                && downloadState != CacheItem.CacheStatus.DOWNLOADED
                                && downloadState != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            // Download-and-play is left out while the item is streaming, because
                            // it is already playing.
                            if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only during an active download.
                    if (cacheService != null && cacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus streamState;
                    // Streaming is offered unless the item is streaming, downloading, downloaded
                    // or playing.
                    boolean canStream = cacheService != null
                            && (streamState = cacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.STREAMING
                            && streamState != CacheItem.CacheStatus.DOWNLOADING
                            && streamState != CacheItem.CacheStatus.DOWNLOADED
                            && streamState != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // A row is the current track only when the player is on this playlist and the
                    // row is its current index.
                    if (!(audioService != null && playlist.matches(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }

                    // isCurrentTrack being true implies audioService is non-null, so these calls
                    // cannot hit null.
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop needs a playing or paused current track; rewind needs a position above
                    // 0.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        // For other rows, rewind resets a stored resume position above 0.
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Same current-track test as the remote branch, but states below come from the
                    // playlist's stored playbackState instead of the player.
                    if (!(audioService != null && playlist.matches(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }

                    AudioService.PlaybackState playlistState = playlist.playbackState;
                    // Play is offered unless this row is current and already playing.
                    if (!isCurrentTrack || playlistState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack) {
                        // Pause is offered while preparing too, so playback can be held before it
                        // starts.
                        if (playlistState == AudioService.PlaybackState.Playing || playlistState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }

                        // Stop is offered in every state except Stopped.
                        if (playlistState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only when a downloaded file exists for the item.
                    if (audioItem != null && cacheService.hasLocalFile(audioItem.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added after the cache entries, so it comes last.
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24892_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Resumes a set-as-sound request after the write-settings screen returns, or drops it if the
     * grant is still missing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set; a cleared request does nothing.
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                // Without the grant the request is abandoned.
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player control buttons; transport commands go to the player as service intents.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play sends the playlist's current index, or 0 without a playlist, after pointing the
            // player at this playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrack);
                    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(i);
                    Analytics.logEvent("Podcast", "Play", "Podcast24892");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the player only when it is on this playlist; otherwise
                // only the local cursor moves and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Runs the context-menu action chosen for a row: the item id is the row position and the group
     * id is the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // Items with id -1 did not come from onCreateItemContextMenu and go to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        } else {
            int groupId = menuItem.getGroupId();
            // Group 6 asks for track info: the item is stored and dialog 3 is shown, whose
            // onPrepareDialog starts the fetch.
            if (groupId == 6) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
            } else {
                Intent intent;
                // Groups 1 to 3 set a ringtone, alarm or notification sound: each needs its
                // allowed flag, then write-settings access, then storage permission.
                switch (groupId) {
                    case 1:
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                checkStoragePermission(1, id);
                            } else {
                                requestWriteSettingsPermission(1, id);
                            }
                        }
                        break;
                    case 2:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                checkStoragePermission(2, id);
                            } else {
                                requestWriteSettingsPermission(2, id);
                            }
                        }
                        break;
                    case 3:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                checkStoragePermission(3, id);
                            } else {
                                requestWriteSettingsPermission(3, id);
                            }
                        }
                        break;
                    // Share sends the built text through ACTION_SEND.
                    case 4:
                        if (shareEnabled) {
                            intent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(id);
                                if (audioItem != null) {
                                    String nowPlaying = buildNowPlayingText(audioItem);
                                    // Falls back to the title stored in AppUtils when the
                                    // text came out empty.
                                    if (nowPlaying.length() == 0) {
                                        nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, lastRowIndex));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    default:
                        // Only groups 11, 14 and 15 mark a play start, which is logged to
                        // analytics after the switch.
                        boolean playStarted = false;
                        switch (groupId) {
                            case 11:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(id);
                                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        // A fresh request code keeps this PendingIntent distinct
                                        // from earlier ones.
                                        int requestCode = RequestCodes.next();
                                        PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, id, audioItem.title, requestCode);
                                        if (pendingIntent != null) {
                                            // With a bound cache service the download starts
                                            // directly; otherwise an explicit DOWNLOAD intent
                                            // starts the service, carrying the same autoplay
                                            // PendingIntent.
                                            if (cacheService != null) {
                                                cacheService.startDownloadWithAutoplay(audioItem.uri, false, true, pendingIntent);
                                            } else {
                                                intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
                                                startService(intent);
                                            }
                                            // Counted as a play start once the download is
                                            // requested, before any audio plays.
                                            playStarted = true;
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            case 12:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(id);
                                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.startDownload(audioItem.uri, false);
                                        } else {
                                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                            startService(intent);
                                        }
                                    }
                                }
                                break;
                            case 13:
                                if (playlist != null && cacheService != null) {
                                    AudioItem audioItem = playlist.getItem(id);
                                    if (audioItem != null) {
                                        cacheService.cancelDownload(audioItem.uri);
                                    }
                                }
                                break;
                            // Stream and play both go through playTrack; streaming versus cached
                            // playback is decided on the player side.
                            case 14:
                            case 15:
                                playTrack(id);
                                playStarted = true;
                                break;
                            case 16:
                                // Pause and stop act only on the row the player is on in this
                                // playlist; otherwise the choice does nothing.
                                if (audioService != null && playlist != null) {
                                    boolean podcastPlaying = playlist.matches(audioService.getPlaylist());
                                    if (podcastPlaying && playlist.isCurrentIndex(id)) {
                                        audioService.playerType = 2;
                                        audioService.setActive(true);
                                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                        startService(pauseIntent);
                                    }
                                }
                                break;
                            case 17:
                                if (audioService != null && playlist != null) {
                                    boolean podcastPlaying = playlist.matches(audioService.getPlaylist());
                                    if (podcastPlaying && playlist.isCurrentIndex(id)) {
                                        audioService.playerType = 2;
                                        audioService.setActive(true);
                                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                        startService(stopIntent);
                                    }
                                }
                                break;
                            case 18:
                                // Rewind seeks the live player to 0 for the current row, or resets
                                // only the stored resume position for other rows; the list is
                                // redrawn when either happened.
                                if (audioService != null && playlist != null) {
                                    boolean podcastPlaying = playlist.matches(audioService.getPlaylist());
                                    boolean updated = false;
                                    if (podcastPlaying && playlist.isCurrentIndex(id)) {
                                        audioService.playerType = 2;
                                        audioService.setActive(true);
                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setProgress(playlist.getUri(id), 0);
                                        }
                                        updated = true;
                                    } else if (cacheService != null) {
                                        cacheService.setProgress(playlist.getUri(id), 0);
                                        updated = true;
                                    }

                                    if (updated) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                            case 19:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(id);
                                    if (audioItem != null) {
                                        // Deleting goes through the bound service when present, or
                                        // an explicit DELETE intent otherwise.
                                        if (cacheService == null) {
                                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                            startService(intent);
                                        } else {
                                            cacheService.deleteItem(audioItem.uri);
                                        }
                                    }
                                }
                                break;
                            // Groups this method does not handle go to the superclass.
                            default:
                                return super.onContextItemSelected(menuItem);
                        }

                        if (playStarted) {
                            Analytics.logEvent("Podcast", "Play", "Podcast24892");
                        }
                }
            }

            // Every handled group, including ones that did nothing, reports the event as consumed.
            return true;
        }
    }

    /**
     * Inflates the options menu, keeps share always visible or removes it, and keeps the refresh
     * item only when refresh is needed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS, which keeps share in the action bar.
                shareMenuItem.setShowAsAction(2);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(2);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for playlists that can be refreshed; a spinner requested
        // before the menu existed starts here.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressVisible) startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Sets up the list, restores saved state, and gets a playlist either from the manager or
     * directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24892_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showTrackInfo = false;
        // Restores the fields that onSaveInstanceState writes; the keys must match exactly.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info fetch that was in progress counts as showing track info.
            if (pendingTrackItem != null) showTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackTitle = savedInstanceState.getString("StatusText");
            // The saved title text is shown again at once.
            if (trackTitle != null) setStatusText(trackTitle);
            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a row to play once the player binds; -1 means none.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist and no new request is made.
        if (!Podcast24892_PlaylistManager.isLoadingOrExpanding(this)) {
            // A playlist is expandable when the track type and file arrays call for the manager;
            // such playlists get the refresh action.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24892_track_types,
                    R.array.Podcast24892_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // 60 * 60 * 1000 * 24 is 86,400,000 ms, one day; when the track info dialog was
                // open or being fetched, 0 is passed instead.
                long maxPlaylistAge = showingTrackInfo || showTrackInfo ? 0 : 60 * 60 * 1000 * 24;
                loadPlaylist(maxPlaylistAge);
            } else {
                // Playlists that need no expansion are built on the spot from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Podcast24892/podcast_playlist_407387_214224_24892";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Podcast24892_track_files,
                        R.array.Podcast24892_track_titles,
                        R.array.Podcast24892_track_descriptions,
                        R.array.Podcast24892_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.itemClassName = Podcast24892_Episode.class.getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start expandability is computed here; after recreation it was already
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24892_track_types,
                        R.array.Podcast24892_track_files);
                needRefresh = playlistExpandable;
            }

            // The spinner is restarted if an expansion is still running.
            if (Podcast24892_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The default display's rotation is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

    }

    /**
     * Creates dialog 3, the indeterminate progress shown while track info loads, and dialog 2, the
     * track info dialog; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, but only
                // while a task is still pending.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            default:
                dialog = super.onCreateDialog(dialogId);
        }

        return dialog;
    }

    /**
     * Cancels any track info fetch and drops references before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        // Unbinding already happened in onStop; clearing the field stops later callbacks from
        // using the player.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu: jump to the playing episode, preferences, refresh, repeat modes,
     * share and stop.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem options_menu_item) {
        boolean result = false;
        switch (options_menu_item.getItemId()) {
            // Opens the episode screen for the playing track only when the player is on this
            // playlist with a valid index; otherwise a toast explains there is no current track.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean podcastPlaying = playlist.matches(audioService.getPlaylist());
                    int playingTrack = playlist.getCurrentIndex();
                    if (podcastPlaying && playingTrack != -1) {
                        Intent i = new Intent(this, Podcast24892_Episode.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("TRACK_INDEX", playingTrack);
                        Podcast24892_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(i);
                        result = true;
                        // This break leaves the switch, skipping the toast below.
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.preferences: {
                Intent i = new Intent(this, PodcastPreferences.class);
                this.startActivity(i);
                result = true;
                break;
            }
            // The scroll position is saved before expanding so the rebuilt list can return to it.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24892");
                result = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                    result = true;
                }
                break;
            }
            // Share text prefers the player's live now-playing text plus its item uri, then this
            // playlist's current item, then the app name.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    // The placeholder text the player uses when nothing plays is not shared.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem playingItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(playingItem);
                }

                // With nothing to describe, the text names the app via AppUtils.getAppName.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, lastRowIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                result = true;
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
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                result = true;
                break;
            }
            default:
                break;
        }

        // Unhandled items, and repeat items when there is no playlist, fall through to the
        // superclass.
        return result || super.onOptionsItemSelected(options_menu_item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved each time the activity leaves the foreground.
        saveListPosition();
        returningFromConfig = false;
    }

    /**
     * Fills dialog 2 from the saved fields, or, for dialog 3, starts the fetch that will later
     * open dialog 2.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set and its view exists.
        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows the track_has_no_title text.
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section, with its heading, divider and text, is shown only when
                // its text is non-empty and hidden with GONE otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll position is applied after layout by posting to the scroll
                        // view; scrolling before layout would have no height to scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (dialogId == 3) {
            // A pending item selects one of three fetch tasks; with none, the progress dialog is
            // removed.
            if (pendingTrackItem != null) {
                final AudioItem audioItem = pendingTrackItem;
                // Live streams are queried through RemoteInfoTask only when isNewHtml accepts the
                // uri; otherwise the dialog opens with the empty metadata record.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(TrackInfo2 metaInfo) {
                                prepareTrackInfo(audioItem, metaInfo);
                            }
                        };

                        // The task is kept in trackInfoTask so cancelling the progress dialog can
                        // stop it.
                        RemoteInfoTask infoTask = new RemoteInfoTask(callback);
                        trackInfoTask = infoTask;
                        String[] params = new String[]{audioItem.uri};
                        infoTask.execute(params);
                    } else {
                        prepareTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(TrackInfo2 metaInfo) {
                            prepareTrackInfo(audioItem, metaInfo);
                        }
                    };

                    // Bundled assets are read through AssetInfoTask with a file descriptor from
                    // the asset manager.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;

                        try {
                            String filename = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String audioFileName;
                            // The asset path joins the playlist folder and the uri: folder f and
                            // uri a.mp3 give f/a.mp3; a null or empty folder gives a.mp3.
                            if (folder != null && !"".equals(folder)) {
                                audioFileName = folder + "/" + filename;
                            } else {
                                audioFileName = filename;
                            }

                            assetInfoTask.execute(getAssets().openFd(audioFileName));
                        } catch (IOException e) {
                            // A missing asset clears the pending state and removes the progress
                            // dialog, so no info dialog follows.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // The removal is posted, so it runs after this onPrepareDialog call
                            // returns.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        String[] params = new String[]{audioItem.uri};
                        streamInfoTask.execute(params);
                    }
                }

            } else if (handler != null) {
                // No pending item means nothing to fetch, so the progress dialog is removed after
                // this call.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Shows go-to-current-track only when the player is on this playlist with a valid current
     * index, the same test onOptionsItemSelected uses.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean podcastPlaying = playlist.matches(audioService.getPlaylist());
                int playingTrack = playlist.getCurrentIndex();
                if (podcastPlaying && playingTrack != -1) {
                    enabled = true;
                }
            }

            menuItem.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a permission request started in checkStoragePermission; request codes 1, 2 and 3
     * set sound types 1, 2 and 4 when granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // 0 is PERMISSION_GRANTED; an empty result array means the request was interrupted
                // and nothing is set.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared whatever the outcome, including codes handled by the
        // superclass.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On returning to the activity, an expandable playlist is refreshed according to the manager's
     * last recorded status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            // EXPANDED triggers a new expansion, SAVED a load accepting a saved file up to one day
            // old; other statuses do nothing.
            PlaylistStatus status = Podcast24892_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 60 * 60 * 1000 * 24 is 86,400,000, well within int range before the cast to
                // long.
                loadPlaylist((long) (60 * 60 * 1000 * 24));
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

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        returningFromConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves track info, dialog, spinner and playlist flags under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        // The pending item is saved only while a fetch is in progress, so onCreate treats its
        // presence as showing track info.
        if (pendingTrackItem != null) {
            outBundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // The key spelling LastBad7Html must match the one read in onCreate.
        outBundle.putString("LastBad7Html", lastBadHtml);
        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's scroll offset is captured only while it is showing; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);
        // Saving progressVisible lets a recreated activity restart the refresh spinner once its
        // menu exists.
        outBundle.putBoolean("StartProgressWhenActionReady", progressVisible);
        outBundle.putBoolean("NeedRefreshAction", needRefresh);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outBundle.putString("StatusText", trackTitle);
    }

    /**
     * Binds the player and cache services if needed and registers the four local receivers that
     * onStop removes.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The preferred play mode is reread on every start, so changes made in preferences apply
        // on return.
        playbackMode = PodcastPreferences.getPlayMode(this);
        // The two flags stop a second bind while one is active or still in progress.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent audioServiceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
                    null, this, AudioService.class);
            audioServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            // The player is bound with a START action and player type 2; onServiceConnected
            // completes setup.
            bindService(audioServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds.
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent cacheServiceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
                    null, this.getApplicationContext(), AudioCacheService.class);
            // Started with the application context, so the start does not depend on this activity.
            startService(cacheServiceIntent);
            bindService(cacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            // An already bound cache service is pointed back at the shared cache and this
            // podcast's file is merged again.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24892_cache.dat");
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and sets
        // the field back to null.
        if (cacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter.
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                broadcastManager.registerReceiver(cacheServiceReceiver, cacheFilter);
            }
        }

        // Audio broadcasts are filtered further inside AudioServiceReceiver to this playlist.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        // Ringtone service results go to SetRingtoneReceiver.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Playlist manager results are applied by PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter listFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24892.PlaylistManager.broadcast.PLAYLIST_LOADED");
            listFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            listFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24892.PlaylistManager.broadcast.PLAYLIST_SAVED");
            listFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24892.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            listFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24892.PlaylistManager.broadcast.ERROR");
            listFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, listFilter);
            }
        }

    }

    /**
     * Undoes onStart: saves the playlist, cancels the cache refresh, unbinds both services and
     * unregisters every receiver.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only if the manager is not already saving or expanding, so no
        // second save is requested while one is under way.
        if (playlistExpandable && !Podcast24892_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling with interrupt makes the refresh loop stop at its next isCancelled check.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Both player flags are reset after unbinding so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(playerConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // The adapter drops its cache reference before the service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // The cache save is requested while cacheService still refers to the bound service; it is
        // set to null just below.
        AudioCacheService.requestSaveCache(this, cacheService);
        // Only a completed binding is unbound; the field is then cleared so the refresh task and
        // menus see no service.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            cacheService = null;
        }

        // Receivers are unregistered and their fields cleared so onStart registers fresh ones.
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping view references makes setStatusText look the title view up again, and a null
        // seek bar ends the progress polling.
        trackTitleView = null;
        seekBar = null;
        // The refresh spinner is stopped so it does not keep running while the activity is
        // stopped.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
