/*
 * Drives one podcast's episode list screen. It shows the playlist in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for downloads, and reacts to local broadcasts
 * from those two services and from Podcast24709_PlaylistManager. An expandable playlist is
 * requested from the manager service: it is loaded from the JSON file, or expanded from resource
 * arrays when the load reports no playlist. A fixed playlist is built directly from resource
 * arrays. onStart binds both services and registers the four receivers, and onStop reverses all of
 * it, so the service fields are usable only between those calls. Playlists reach the manager and
 * the episode screen through the manager's static current-playlist slot rather than inside
 * intents, and CacheSyncTask reconciles cache entries with files on disk and with the player's
 * state.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.Manifest;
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
import android.media.AudioManager;
import android.media.RingtoneManager;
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

/**
 * The list rows call back into onItemClick and onCreateItemContextMenu, the player buttons call
 * onClick, and the adapter is built in refreshList with this activity passed in three listener
 * slots. The activity therefore serves as click, context-menu and cache listener for the same
 * PlaylistAdapter.
 */
public class Podcast24709 extends AndromoActivity
        implements View.OnClickListener, EpisodeListeners.ItemClickListener,
                   EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener,
                   PlaylistAdapter.AdapterCacheListener {

    /**
     * Listens for the two SetRingtoneService result actions. It is registered in onStart with the
     * same filter-and-category pattern as the other receivers and is removed in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else
            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns AudioCacheService broadcasts into list redraws, toasts and cache reconciliation. It is
     * registered in onStart only while cacheReceiver is null, so at most one instance receives at
     * a time.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A status change carries no row position here, so the whole adapter is redrawn rather
            // than a single row.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String filename =
                    intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(filename);
                    }
                }
            } else
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String filename =
                    intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (playlist != null) {
                        // indexOfUri returns -1 for a uri outside this playlist, so deletions made
                        // from another podcast's screen stay silent here.
                        int position = playlist.indexOfUri(filename);
                        if (position != -1) {
                            Toast.makeText(Podcast24709.this,
                                           R.string.downloaded_file_deleted,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename =
                    intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // The LOADED broadcast names the cache file that finished loading. Only the shared
                // cache selected in onStart and this podcast's own merge file trigger work, so
                // loads made for other screens are ignored.
                if (filename != null &&
                    (filename.equals("audio_cache.dat") ||
                     filename.equals("Podcast24709_cache.dat"))) {
                    // AsyncTask instances can run only once, so each load builds a new task. The
                    // new task replaces the reference that onStop cancels.
                    cacheTask = new CacheSyncTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                // Error broadcasts without text are dropped instead of showing an empty toast.
                String message =
                    intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast24709.this,
                                   message,
                                   Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Mirrors AudioService state onto this screen: it redraws rows on state changes, moves the
     * seek bar on position changes and shows error text in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is ignored unless the service holds this same playlist. This keeps
            // another podcast's playback from moving this screen's seek bar or overwriting its
            // status text.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String state =
                    intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType =
                    intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while a seek bar reference is held. The time label
                // is looked up once and then kept in currentTimeView until onStop clears the
                // views.
                if (seekBar != null) {
                    int seekPosition =
                        intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView =
                            (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            } else
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            } else
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // setStatusText both shows the message and stores it in statusText, which
                // onSaveInstanceState writes out. An error therefore stays visible after the
                // activity is recreated.
                String message =
                    intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Handles results from the playlist manager service. Loaded and expanded playlists replace the
     * shown one, a failed load falls back to expansion, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24709.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The check runs before the field is replaced. It is false without a bound service
                // and true when the service has no playlist yet, so a service with no playlist is
                // always handed the new one. Otherwise it is true only when the service plays this
                // podcast's current playlist. Example: a service bound with a null playlist gives
                // true, so the loaded list is pushed to it below.
                boolean playing =
                    (audioService == null) ? false :
                    (audioService.getPlaylist() == null) ? true :
                    audioService.getPlaylist().isSamePlaylist(playlist);
                // The loaded playlist is given repeat OFF and the mode from getShuffleMode, which
                // as written returns SEQUENTIAL. Modes stored in the file do not carry over.
                Playlist.RepeatMode repeatMode = repeatModeOff();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes its result through this static slot rather than in the
                // broadcast extras. The slot is read again here on the main thread after the
                // broadcast.
                Playlist loadedPlaylist =
                    Podcast24709_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before refreshList runs, because refreshList's
                    // auto-play decision compares this playlist with the service's playlist.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // After a plain load the playlist is written back through the manager, using
                    // the same file name it was loaded from.
                    savePlaylist();
                    // This covers the case where syncServicePlaylist left the service alone
                    // because its playlist was not recognised as this one but the earlier check
                    // saw no service playlist or a match.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Rebuilding the menu lets onPrepareOptionsMenu recompute whether "go to
                    // current track" is visible for the new playlist.
                    supportInvalidateOptionsMenu();
                }
            } else
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed or unavailable load falls back to expanding from the resource arrays.
                // That expansion in turn ends in PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24709.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This is the same takeover as the loaded case, except that savePlaylist is not
                // called. The EXPAND intent already asks the manager to save after expanding.
                boolean playing =
                    (audioService == null) ? false :
                    (audioService.getPlaylist() == null) ? true :
                    audioService.getPlaylist().isSamePlaylist(playlist);
                Playlist.RepeatMode repeatMode = repeatModeOff();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist =
                    Podcast24709_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when getCurrentPlaylist returned null, so a failed
                // expansion that still broadcasts EXPANDED does not leave the progress view
                // spinning.
                stopRefreshAnimation();
            } else
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24709.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24709.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status =
                    intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum valueOf throws IllegalArgumentException for a name it does not know, so
                    // the manager must send one of the PlaylistStatus constant names.
                    PlaylistStatus playlistStatus =
                        PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    // Only an expansion error collapses the spinner. Any other status leaves the
                    // refresh indicator as it is.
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

    /**
     * Background pass over the playlist that brings AudioCacheService entries in line with the
     * files on disk and with the player's current track. It returns true when any entry was
     * changed, so that onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The field is copied to a local once. onStop nulls the field on the main thread, and
            // the loop keeps the reference it started with.
            AudioCacheService audioCacheService = Podcast24709.this.audioCacheService;
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                // Storage availability and download permission are read once per run and apply to
                // every item in the loop.
                boolean externalStorageAvailable =
                    StorageUtils.isExternalStorageAvailable();
                boolean autoDownload =
                    StorageUtils.isDownloadAllowed();

                // With the player bound, the loop also corrects playing, streaming and paused
                // marks. Without it, only file existence is checked, in the branch below.
                if (audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of a real item, so current can only be true for the track of this
                    // playlist that the service is on.
                    boolean listening =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem =
                        listening ? audioService.getCurrentItem() :
                        AudioItem.empty();
                    int count =
                        playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // onStop calls cancel(true), and this check lets a long playlist stop part
                        // way through instead of running to the end.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item =
                            playlist.getItem(i);
                        if (item != null) {
                            String urlString =
                                item.uri;
                            boolean current =
                                item.isSameAs(currentItem);
                            if (audioCacheService.isCached(urlString)) {
                                CacheItem cacheItem =
                                    audioCacheService.getItem(urlString);
                                // An entry marked available is kept so only if external storage is
                                // up, the entry has a non-empty file name and that file exists.
                                // Example: with storage unmounted, every available entry is
                                // flipped to unavailable and changed becomes true.
                                if (cacheItem.available) {
                                    boolean exists = false;
                                    if (externalStorageAvailable &&
                                        audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                        File file =
                                            new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        exists = file.exists();
                                    }
                                    if (!exists) {
                                        audioCacheService.setAvailable(urlString, false);
                                        changed = true;
                                    }
                                } else {
                                    // An entry that is not available but was fully downloaded gets
                                    // its availability back when the file exists again. Otherwise
                                    // it is reset to NONE so the row offers downloading again.
                                    // Both outcomes count as a change.
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean exists = false;
                                        if (externalStorageAvailable &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                            File file =
                                                new File(audioCacheService.getFilePath(cacheItem.fileName));
                                            exists = file.exists();
                                        }
                                        if (exists) {
                                            audioCacheService.setAvailable(urlString, true);
                                        } else {
                                            audioCacheService.setStatus(urlString, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheStatus status =
                                    cacheItem.status;
                                // Queued items are started here when auto-download is allowed,
                                // except items that are not downloadable and live streams.
                                if (autoDownload &&
                                    status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() &&
                                        !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                            status == CacheItem.CacheStatus.STREAMING) &&
                                           (!listening || !current)) {
                                    audioCacheService.setStatus(urlString, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's mark follows the live player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped player leaves
                            // the mark unchanged.
                            if (listening &&
                                current) {
                                if (audioService.isPlaying()) {
                                    audioCacheService.setStatus(urlString,
                                                                (audioService.isStreaming()) ?
                                                                CacheItem.CacheStatus.STREAMING :
                                                                CacheItem.CacheStatus.PLAYING);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(urlString, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player there is no current track to compare, so only the
                    // available and downloaded file checks run.
                    int count =
                        playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item =
                            playlist.getItem(i);
                        if (item != null) {
                            String urlString =
                                item.uri;
                            if (audioCacheService.isCached(urlString)) {
                                CacheItem cacheItem =
                                    audioCacheService.getItem(urlString);
                                if (cacheItem.available) {
                                    boolean exists = false;
                                    if (externalStorageAvailable &&
                                        audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                        File file =
                                            new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        exists = file.exists();
                                    }
                                    if (!exists) {
                                        audioCacheService.setAvailable(urlString, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean exists = false;
                                        if (externalStorageAvailable &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                            File file =
                                                new File(audioCacheService.getFilePath(cacheItem.fileName));
                                            exists = file.exists();
                                        }
                                        if (exists) {
                                            audioCacheService.setAvailable(urlString, true);
                                        } else {
                                            audioCacheService.setStatus(urlString, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null && audioCacheService == null) {
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The list is redrawn only when the pass changed at least one entry, which avoids a
            // full rebind after every sync.
            if (!isCancelled()) {
                if (changed) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate to restore the track-info
     * dialog, the refresh spinner state and the status text after recreation.
     */
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION =
        "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String SAVED_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SAVED_IN_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_START_PROGRESS_WHEN_ACTION_READY =
        "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_ACTION_ITEM =
        "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE =
        "PlaylistIsExpandable";

    private static final String SAVED_STATUS_TEXT = "StatusText";

    /**
     * Shared by every instance. While true, the context menu offers the download and
     * download-and-play entries for remote items.
     */
    private static boolean cacheOptionsEnabled = true;
    /**
     * One gate is shared across instances and consulted by shouldShowAds.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    /**
     * Each receiver is created and registered in onStart only while its field is null. onStop
     * unregisters it and sets the field back to null, so repeated start and stop cycles never
     * double-register.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * The last text given to setStatusText. It is saved with the instance state and shown again in
     * onCreate.
     */
    private String statusText;

    /**
     * When set, refreshList or the player connection plays track 0 once the playlist and service
     * are both present. It is cleared after that attempt.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * The refresh action item whose expanded action view serves as the progress indicator. It is
     * null until the menu is created, and also when the menu drops the refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed, so that onCreateOptionsMenu can
     * start the animation once refreshMenuItem is available. It is also saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set from
     * playlistExpandable in onCreate.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that needs expanding through the manager
     * service. Expandable playlists are loaded, expanded, saved and refreshed. Others are built
     * once from resources.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager broadcastManager;

    /**
     * Passed to AppUtils.getAppName to build the share text when nothing more specific can be
     * described.
     */
    int shareFallbackId = -1;

    /**
     * The save type codes double as permission request codes, so onRequestPermissionsResult can
     * tell from the request code which kind of sound to set.
     */
    private static final int SAVE_NONE = -1;
    private static final int SAVE_RINGTONE = 1;
    private static final int SAVE_NOTIFICATION = 2;
    private static final int SAVE_ALARM = 3;

    /**
     * The pending save type and item survive the asynchronous permission and settings round trips.
     * Every completing or cancelling path resets them to SAVE_NONE and -1.
     */
    private int pendingSaveType = SAVE_NONE;
    private int pendingItemIndex = -1;

    /**
     * Set in playerConnection when the binding completes and cleared in onDestroy. Every use is
     * guarded by a null check or by isCurrentPlaylistPlaying.
     */
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * A single toast is reused by setRepeatMode, so quick repeated taps replace its text instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    private int unsetValueA = -536870913;
    private int unsetValueB = -536870913;
    /**
     * playerBinding marks a bind in progress and playerBound a completed one. onStart binds only
     * when both are false, which prevents a second bind while the first is pending.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;

    /**
     * Bound in onStart through cacheConnection, nulled in onStop after the cache is saved, and
     * consulted by the adapter, the context menu and CacheSyncTask.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound = false;
    private boolean cacheBinding = false;

    /**
     * The playlist shown in the list. When the service already plays the same playlist, this field
     * is switched to the service's own instance, so index and state changes are shared.
     */
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;

    /**
     * Views are looked up lazily and dropped in onStop, because a recreated layout would otherwise
     * leave stale references.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    /**
     * Holds the last position reported to onPositionChanged, skipping the -1 value.
     */
    private int lastReportedPosition;

    /**
     * Permission flags for the context-menu actions. The three sound types start disabled, and
     * sharing starts enabled and visible in the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Toggled by blinkTask on every tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    private CacheSyncTask cacheTask;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_LOADING = 3;

    /**
     * The inflated track-info layout. It is kept so onSaveInstanceState can read the scroll
     * position of its scroll view and onPrepareDialog can fill its fields.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * Track-info text fields filled by fillTrackInfo or by the info task listener. A null or empty
     * value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched, and the task fetching it. Both are cleared when the
     * result is shown, the fetch fails, or the loading dialog is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * The uri of the last stream whose status could not be read. It is volatile because the
     * StreamInfoTask listener writes it from the task's callback while the UI thread reads it in
     * isNewBadHtml.
     */
    volatile String lastBadHtml;

    /**
     * Created with the activity, so it posts to the activity's main thread. Task callbacks use it
     * to touch dialogs and fields safely.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation at creation time. It stays -1 when no default display is returned.
     */
    private int displayRotation = -1;

    /**
     * A track index passed in the "AutoPlayTrack" extra, with -1 meaning none. It is played once
     * the playlist and service are both ready and then reset to -1.
     */
    private int autoPlayIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart, which registers all four receivers
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24709_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip re-measuring itself when rows change. The rows only
        // change content here, not the list's own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True while track info is shown or being fetched after a restore.
        boolean trackInfoPending;

        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            // A non-null pending item means an info fetch was in flight when the activity was
            // destroyed. trackInfoPending then becomes true, and that changes the load age below.
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(SAVED_IN_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            // Restored text is pushed to the title view through setStatusText so the error or
            // status shown before recreation reappears.
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION_ITEM);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex =
                intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification",
                                   false);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is made. Its result
        // broadcast will be picked up once onStart registers the receiver.
        if (!Podcast24709_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                                      R.array.Podcast24709_track_types,
                                      R.array.Podcast24709_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is DAY_IN_MILLIS on a normal start and 0 when track info is
                // being shown or fetched after a restore. Example: rotating while the info dialog
                // is open gives 0, and a fresh launch gives one day.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ?
                             DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays.
                // There is no manager round trip, and refreshList can run immediately.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24709/podcast_playlist_407387_214224_24709";
                Playlist.PlaylistExpander tracksExpander =
                    expander.fromResources(this,
                                       R.array.Podcast24709_track_files,
                                       R.array.Podcast24709_track_titles,
                                       R.array.Podcast24709_track_descriptions,
                                       R.array.Podcast24709_track_types);
                tracksExpander.source =
                    Playlist.PlaylistSource.MANUAL;
                tracksExpander.shuffleMode =
                    getShuffleMode();
                tracksExpander.repeatMode =
                    Playlist.RepeatMode.OFF;
                tracksExpander.itemClassName =
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24709_Episode";
                playlist =
                    tracksExpander.build();
                refreshList();
            }
        } else {
            // The saved-state flags already hold these values on recreation. Only a fresh start
            // recomputes them while the manager is busy.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                    Playlist.isExpandable(this,
                                          R.array.Podcast24709_track_types,
                                          R.array.Podcast24709_track_files);
            }
            // While an expansion is running, the spinner is requested. If the menu does not exist
            // yet, startRefreshAnimation only records the request.
            if (Podcast24709_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager =
            (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Display.getRotation returns one of the Surface.ROTATION constants.
            displayRotation = display.getRotation();
        }
    }

    /**
     * The playlist travels to the manager through the static slot, and the intent carries only the
     * file name. setCurrentPlaylist must therefore run before startService.
     */
    private void savePlaylist() {
        Intent intent =
            new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24709.PlaylistManager.action.SAVE",
                       null,
                       this,
                       Podcast24709_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                        "Podcast24709_playlist.json");
        Podcast24709_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Wraps the play intent as a service PendingIntent. The caller supplies a fresh request code
     * so that each download-and-play request gets its own PendingIntent instead of reusing an
     * earlier one.
     */
    static PendingIntent createPlayPendingIntent(Context context,
                                                 Playlist playlist,
                                                 int trackIndex,
                                                 String title,
                                                 int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService with the track index, player type 2, the playlist id
     * (when a playlist exists), the manager's action prefix and an optional non-empty title.
     */
    private static Intent createPlayIntent(Context context,
                                           Playlist playlist,
                                           int trackIndex,
                                           String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                                   null,
                                   context,
                                   AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                        Podcast24709_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }

        // A PendingIntent for the manager's load of the same JSON file is attached.
        // RequestCodes.next() keeps it distinct, because otherwise Android would match and reuse
        // an existing PendingIntent with an equal intent.
        Intent loadIntent =
            Podcast24709_PlaylistManager.createLoadIntent(context, "Podcast24709_playlist.json");

        PendingIntent pendingLoadIntent =
            PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                        pendingLoadIntent);
        return intent;
    }

    /**
     * Builds share text of the form "Title (Artist, Album, Date) uri" inside the listening_to
     * string. Parts that are missing are left out together with their separators. Example: title
     * "Ep 1", no artist, album "Series" and a date give "Ep 1 (Series, <abbreviated date>) <uri>".
     * An item with no title yields just its uri, and a null item yields an empty description.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackDescription = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                trackDescription = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);
                if (hasArtist || hasAlbum || hasDate) {
                    trackDescription += " (";
                    if (hasArtist) {
                        trackDescription += artist;
                        if (hasAlbum) {
                            trackDescription += ", " + album;
                        }
                        if (hasDate) {
                            // The stored date text is parsed by DateParser and then formatted as
                            // an abbreviated, locale-aware date.
                            trackDescription += ", " + DateUtils.formatDateTime(this,
                                                                 DateParser.parse(date).getTime(),
                                                                 DateUtils.FORMAT_ABBREV_ALL |
                                                                 DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else {
                        if (hasAlbum) {
                            trackDescription += album;
                            if (hasDate) {
                                trackDescription += ", " + DateUtils.formatDateTime(this,
                                                                     DateParser.parse(date).getTime(),
                                                                     DateUtils.FORMAT_ABBREV_ALL |
                                                                     DateUtils.FORMAT_SHOW_DATE);
                            }
                        } else {
                            if (hasDate) {
                                trackDescription += DateUtils.formatDateTime(this,
                                                              DateParser.parse(date).getTime(),
                                                              DateUtils.FORMAT_ABBREV_ALL |
                                                              DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                    }
                    trackDescription += ")";
                }
                // trackDescription always holds the title here, so a space always separates the
                // text from the uri.
                if (trackDescription.length() > 0) {
                    trackDescription += " ";
                }
                trackDescription += audioItem.uri;
            }
            else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackDescription = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Asks the manager to load the saved playlist file, rejecting a copy older than
     * maxAgeMillisecs. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent =
            new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24709.PlaylistManager.action.LOAD",
                       null,
                       this,
                       Podcast24709_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                        "Podcast24709_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillisecs);
        startService(intent);
    }

    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons, so callers must switch on the button id. The
        // cancel listener covers dismissal by Back or an outside touch, which triggers neither
        // button.
        new AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Clears the pending fetch and posts the dialog work through the handler, because this method
     * is called from task callbacks that may not be on the main thread. The loading dialog is
     * removed before the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem audioItem,
                               final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_LOADING);
                        fillTrackInfo(audioItem, trackInfo);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        isNewBadHtml(audioItem.uri);
                    }
                });
        }
    }

    /**
     * Fills the track-info fields. For a real result, the song title goes two line breaks below
     * the item title and the stream's status, listener counts and bitrate form one block. Artist,
     * album and year are set to empty, so onPrepareDialog hides those rows.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
        String shoutcastString;
        // TrackInfo2.empty() is compared by identity, so the empty result is treated like null and
        // shows only the item title and description.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String br = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle =
                    audioItem.title +
                    br + br +
                    trackInfo.getSongTitle();
            } else {
                trackInfoTitle =
                    audioItem.title;
            }
            shoutcastString =
                getString(((trackInfo.online != 0) ?
                           R.string.metadata_status_online :
                           R.string.metadata_status_offline)) +
                br +
                getString(R.string.metadata_current_listeners,
                          trackInfo.currentListeners,
                          trackInfo.uniqueListeners) +
                br +
                getString(R.string.metadata_peak_listeners,
                          trackInfo.peakListeners) +
                br +
                getString(R.string.metadata_max_listeners,
                          trackInfo.maxListeners) +
                br +
                getString(R.string.metadata_bitrate,
                          trackInfo.bitrate);
        } else {
            trackInfoTitle =
                audioItem.title;
            shoutcastString = "";
        }
        trackInfoShoutcast = shoutcastString;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription =
            audioItem.description;
    }

    // Brings the service's playlist in line with a newly loaded one, keeping its current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service. A null service playlist skips the matching
        // below, and the new playlist is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist =
                audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist neither matches the shown one nor has the same
                // identity as the new one, the service is playing some other playlist and is left
                // untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when the new playlist has the same item
                    // at that index. Otherwise the current item is searched for by item and then
                    // by uri. Example: with one episode inserted at the top, index 3 no longer
                    // matches, and indexOf finds the same episode at 4.
                    int resumeTrackIndex =
                        servicePlaylist.getCurrentIndex();
                    if (resumeTrackIndex == -1 ||
                        !AudioItem.areSame(newPlaylist.getItem(resumeTrackIndex),
                                           audioService.getCurrentItem())) {
                        AudioItem serviceAudioItem =
                            audioService.getCurrentItem();
                        if (serviceAudioItem != null) {
                            resumeTrackIndex =
                                newPlaylist.indexOf(serviceAudioItem);
                            if (resumeTrackIndex == -1) {
                                resumeTrackIndex =
                                    newPlaylist.indexOfUri(serviceAudioItem.uri);
                            }
                        } else {
                            resumeTrackIndex = -1;
                        }
                    }
                    // An index that is not found (-1) or out of range leaves the new playlist's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(resumeTrackIndex)) {
                        newPlaylist.setCurrentIndex(resumeTrackIndex);
                    }
                }
                // The new playlist inherits the live playback state, so rows and menus show the
                // right play or pause state straight away.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
     * The expander's playlist is put in the static slot first so the manager has the path, source
     * and modes to expand into. Completion arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent =
            new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24709.PlaylistManager.action.EXPAND",
                       null,
                       getApplicationContext(),
                       Podcast24709_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.path =
            "Podcast24709/podcast_playlist_407387_214224_24709";
        expander.source =
            Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode =
            getShuffleMode();
        expander.repeatMode =
            Playlist.RepeatMode.OFF;
        expander.itemClassName =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24709_Episode";
        Podcast24709_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Podcast24709_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Podcast24709_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Podcast24709_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Podcast24709_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                        "Podcast24709_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * When the menu item exists, its action view is expanded now. Otherwise only progressWhenReady
     * is set, and onCreateOptionsMenu starts the animation when the item appears.
     */
    private void startRefreshAnimation() {
        boolean progress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progress = false;
        }
        progressWhenReady = progress;
    }

    /**
     * Collapsing an absent item is skipped, and the deferred request is cleared as well, so a
     * later menu creation does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * True for a non-null uri that differs from the last one whose stream status failed. Example:
     * after a failed query for stream A, asking again for A returns false, while B returns true.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the current playlist and
     * cache. It then restores the saved scroll position and, once a playlist and service both
     * exist, handles any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        audioCacheService,
                                                        R.layout.podcast_list_row_podcast24709));
        } else {
            PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on another playlist. A
            // paused episode of this same playlist is never restarted over. The index is cleared
            // after one attempt whether or not it played.
            if (autoPlayIndex >= 0) {
                boolean matched =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                boolean shouldPlay = false;
                shouldPlay = shouldPlay || audioService.isStopped();
                shouldPlay = shouldPlay || (audioService.isPaused() &&
                                            !matched);
                if (shouldPlay) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                boolean matched =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                boolean shouldPlay = false;
                shouldPlay = shouldPlay || audioService.isStopped();
                shouldPlay = shouldPlay || (audioService.isPaused() &&
                                            !matched);
                if (shouldPlay) {
                    playTrack(0);
                }
            } else {
                // Returning here skips resetting autoPlayPending, which is reset at the end only
                // when an auto-play attempt was made.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the index stored by saveScrollPosition, or to 0 when nothing has been stored yet.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedPref =
            getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null) {
            int listIndex =
                sharedPref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (for example when no row is fully
     * visible) mapped to 0, together with the playback state name and current track. commit writes
     * synchronously before the activity goes further into the background.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int position =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position =
                    0;
            }
            SharedPreferences sharedPref =
                getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor =
                    sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState",
                                         playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                      playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Passed to AudioService.setActive when the player connects.
     */
    private static boolean usesCache() {
        return true;
    }

    private static Playlist.RepeatMode repeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Moves the playlist's current index to the position, fetches the row's item through the
     * adapter and starts AudioService at that index. A null item or an unbound service ends the
     * call before anything is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem currentItem = null;
        PlaylistAdapter adapter =
            (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            currentItem = (AudioItem) adapter.getItem(position);
        }
        if (currentItem == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);
        Intent intent =
            new Intent(audioService.getPlayAction(),
                       null,
                       this,
                       audioService.getClass());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);
        // Playback resumes from the progress stored for this uri. A negative value means none is
        // stored, and the track starts from its beginning.
        if (audioCacheService != null) {
            int seekTo =
                audioCacheService.getProgress(currentItem.uri);
            if (seekTo >= 0) {
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
            }
        }
        startService(intent);
        // The title view is dropped so that the next setStatusText looks it up again.
        titleView = null;
        // When the player is not bound yet, the same intent is also used to bind, so that the
        // connection callback runs when the service comes up.
        if (!playerBound) {
            playerBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. The manager's persisted status
        // chooses between expanding again and reloading the saved file with a one-day limit.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status =
                Podcast24709_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is stored on every pause, so refreshList can restore it after
        // recreation or a playlist refresh.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // The playlist is saved on stop unless the manager is already saving or expanding,
            // which avoids a second write racing the one in progress.
            if (!Podcast24709_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            // Cancelling lets the sync loop stop at its next isCancelled check. Without a cancel,
            // a late onPostExecute would fall after the adapter lost its cache.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }
        PlaylistAdapter adapter =
            (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The adapter drops its cache reference before the cache service is saved and unbound,
            // so it no longer reads a service this activity is releasing.
            adapter.setCache((CacheSnapshot) null);
        }
        // The save is requested while audioCacheService is still set. It is nulled just below when
        // the binding is released.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        // The spinner is collapsed and the deferred request cleared. onStart does not restart it,
        // but a later onCreate restarts it while an expansion is still running.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancelling the info task keeps its listener from posting dialog work to a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(SAVED_IN_TRACK_INFO,
                                   pendingItem);
        }
        outState.putString(SAVED_LAST_BAD_7_HTML,
                           lastBadHtml);
        outState.putBoolean(SAVED_SHOWING_TRACK_INFO,
                            showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown. Otherwise the
        // last stored offset is not written out.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_TRACK_INFO_TITLE,
                           trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM,
                           trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST,
                           trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR,
                           trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST,
                           trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION,
                           trackInfoDescription);
        outState.putBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY,
                            progressWhenReady);
        outState.putBoolean(SAVED_NEED_REFRESH_ACTION_ITEM,
                            needRefreshAction);
        outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE,
                            playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT,
                           statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
        super.onStart();

        // The play mode is re-read on each start, so a change made in the preferences screen
        // applies on return.
        playerType =
            PodcastPreferences.getPlayMode(this);
        // The player is bound with a START action and player type 2. Binding alone creates the
        // service, and onServiceConnected completes the setup.
        if (!playerBound && !playerBinding) {
            playerBinding = true;
            Intent intent =
                new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
                           null,
                           this,
                           AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent =
                new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
                           null,
                           getApplicationContext(),
                           AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running downloads after
            // onStop unbinds. BIND_IMPORTANT raises its priority while this activity is bound.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24709_cache.dat");
        }
        if (cacheReceiver == null) {
            IntentFilter audioCacheFilter =
                new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            // Local broadcasts must match the category too. Adding CATEGORY_DEFAULT to each filter
            // accepts intents that carry it.
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver,
                                                  audioCacheFilter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter audioFilter =
                new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver,
                                                  audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                                                  ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter =
                new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24709.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24709.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24709.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24709.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                                                  playlistFilter);
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, meaning shared storage is readable
        // and writable.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Applies the mode to the service and the playlist and stores its name under "REPEAT_MODE" in
     * the named preferences. A toast is shown only when a message is given, so the menu items,
     * which pass null, change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPref =
            getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity",
                                 Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor =
                sharedPref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                                 repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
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

    /**
     * Starts from SEQUENTIAL, so the fallback chain that would read the playlist or service mode
     * is not reached as written.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode =
            Playlist.ShuffleMode.SEQUENTIAL;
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
     * Stores the text for saving across recreation and shows it in the track title view, which is
     * looked up once and then cached.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Despite the name, true whenever the bound service holds this same playlist, whether it is
     * playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, a device
        // without a phone radio, returns false.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        // Before API 23, writing system settings is granted at install. From API 23 on, the user
        // must grant it in the system settings screen.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * Records the request first, because the permission dialogs are asynchronous and
     * onRequestPermissionsResult reads the pending index. Without storage permission it either
     * explains and then asks, or asks directly, using the save type as the request code. With
     * permission it sets the sound at once and clears the pending request.
     */
    private void saveWithPermission(int requestCode, int index) {
        pendingSaveType = requestCode;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog,
                                                          int buttonId) {
                                          // Only OK triggers the real permission request. Cancel
                                          // and other buttons drop the pending save.
                                          switch (buttonId) {
                                          case DialogInterface.BUTTON_POSITIVE:
                                              ActivityCompat.requestPermissions(Podcast24709.this,
                                                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                                pendingSaveType);
                                              break;
                                          case DialogInterface.BUTTON_NEGATIVE:
                                          default:
                                              pendingSaveType = SAVE_NONE;
                                              pendingItemIndex = -1;
                                              break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          pendingSaveType = SAVE_NONE;
                                          pendingItemIndex = -1;
                                      }
                                  });
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  requestCode);
            }
            return;
        }
        switch (requestCode) {
        case SAVE_RINGTONE:
            setAsSound(index, RingtoneManager.TYPE_RINGTONE);
            break;
        case SAVE_NOTIFICATION:
            setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case SAVE_ALARM:
            setAsSound(index, RingtoneManager.TYPE_ALARM);
            break;
        }
        pendingSaveType = SAVE_NONE;
        pendingItemIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the save type from saveWithPermission. The stored item index is used
        // only when the first result is a grant, and other codes go to the base class.
        switch (requestCode) {
        case SAVE_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case SAVE_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case SAVE_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared whatever the outcome, so a later result cannot reuse a
        // stale index.
        pendingSaveType = SAVE_NONE;
        pendingItemIndex = -1;
    }

    private void requestWriteSettingsPermission(int saveType, int itemIndex) {
        pendingSaveType = saveType;
        pendingItemIndex = itemIndex;
        // Explains the need for the write-settings permission, and on OK opens the system screen
        // for this package. The result returns to onActivityResult with request code 50.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int buttonId) {
                                  switch (buttonId) {
                                  case DialogInterface.BUTTON_POSITIVE:
                                      Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                      intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                      startActivityForResult(intent, 50);
                                      break;
                                  case DialogInterface.BUTTON_NEGATIVE:
                                  default:
                                      pendingSaveType = SAVE_NONE;
                                      pendingItemIndex = -1;
                                      break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  pendingSaveType = SAVE_NONE;
                                  pendingItemIndex = -1;
                              }
                          });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // After the settings screen closes, the write permission is checked again. When granted,
        // the pending save continues through saveWithPermission, which still checks the storage
        // permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSaveType != SAVE_NONE && pendingItemIndex != -1) {
                    saveWithPermission(pendingSaveType, pendingItemIndex);
                }
            } else {
                pendingSaveType = SAVE_NONE;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Validates the request and hands the item, playlist folder and sound type to
     * SetRingtoneService. It shows a toast and stops when storage is unmounted, the index is
     * invalid, the item is a live stream, or a ringtone is requested on a device without
     * telephony.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     soundTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item =
                (playlist.isValidIndex(position)) ?
                playlist.getItem(position) : null;
            if (item == null) {
                Toast.makeText(this,
                               R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
                return;
            }
            if (item.type.isLiveStream()) {
                Toast.makeText(this,
                               getString(R.string.unable_to_set_live_stream,
                                         soundTypeName(ringtoneType)),
                               Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this,
                               R.string.unable_to_set_ringtone_on_wifi,
                               Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
            startService(intent);
        } else {
            Toast.makeText(this,
                           R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three handled types.
     */
    private String soundTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" is shown only when the service plays this playlist and the
        // playlist has a current index.
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                enabled = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.getCurrentIndex() != -1;
            }
            menuItem.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // When sharing is visible, the share item is forced into the action bar with its icon.
        // Otherwise it is removed from the inflated menu.
        if (shareVisible) {
            MenuItem shareMenuItem =
                menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeps the refresh item only for expandable playlists, and replays a spinner request made
        // before the menu existed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The inflater and menu are passed to the base activity's own menu setup, and its result
        // becomes this method's result.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
        case R.id.refresh:
            // The scroll position is saved before expanding, so the list returns to it when the
            // refreshed playlist arrives and refreshList restores it.
            saveScrollPosition();
            expandPlaylist();
            Analytics.logEvent("Podcast",
                               "Refresh", "Podcast24709");
            handled = true;
            break;
        case R.id.goto_current_track:
            // On a match, the break inside the if skips the toast. The playlist is placed in the
            // static slot so the episode screen opens on the same instance.
            if (playlist != null && audioService != null) {
                boolean matched =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (matched && currentIndex != -1) {
                    intent = new Intent(this, Podcast24709_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX",
                                    currentIndex);
                    Podcast24709_PlaylistManager.setCurrentPlaylist(playlist);
                    handled = true;
                    break;
                }
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.share:
            String shareText = "";
            // With an active service, the text is "listening to" plus the now-playing title,
            // followed by the item's uri. The no_track placeholder title is left out. Example:
            // now-playing "Ep 5" gives the listening_to text for "Ep 5", then a space and the uri.
            if (audioService != null && audioService.isActive()) {
                String songTitle = audioService.getNowPlayingText();
                if (songTitle != null && songTitle.length() > 0 &&
                    !songTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, songTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
            }
            // When nothing could be described, the app name is shared instead of an empty message.
            if (shareText.length() == 0) {
                String title = AppUtils.getAppName(this, shareFallbackId);
                shareText = getString(R.string.listening_to,
                              title);
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            handled = true;
            break;
        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
            }
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_on:
            break;
        case R.id.shuffle_mode_off:
            break;
        }
        if (intent != null) {
            startActivity(intent);
        }
        // The shuffle cases and a repeat choice without a playlist leave handled false and go to
        // the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        int id;
        if (v != null) {
            id = v.getId();
        }
        else {
            return;
        }
        // Hands this playlist to the service and plays its current index, or 0 without a playlist,
        // even when the service was playing another playlist.
        if (id == R.id.play)
        {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent =
                    new Intent(audioService.getPlayAction(),
                               null,
                               this,
                               audioService.getClass());
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                                (playlist != null) ?
                                playlist.getCurrentIndex() : 0);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                startService(intent);
                Analytics.logEvent("Podcast",
                                   "Play", "Podcast24709");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null) {
                Intent intent =
                    new Intent(audioService.getPauseAction(),
                               null,
                               this,
                               audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null) {
                Intent intent =
                    new Intent(audioService.getStopAction(),
                               null,
                               this,
                               audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service holds this playlist, previous and next are sent to it. Otherwise
            // only the local current index moves and the rows are redrawn, with nothing played.
            boolean isPlaying =
                isCurrentPlaylistPlaying();
            if (isPlaying) {
                Intent intent =
                    new Intent(audioService.getPreviousAction(),
                               null,
                               this,
                               audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            boolean isPlaying =
                isCurrentPlaylistPlaying();
            if (isPlaying) {
                Intent intent =
                    new Intent(audioService.getNextAction(),
                               null,
                               this,
                               audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The toggled shuffle mode is computed in a local variable only.
            Playlist.ShuffleMode shuffleMode =
                getShuffleMode();
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleMode =
                    Playlist.ShuffleMode.SHUFFLE;
                break;
            case SHUFFLE:
                shuffleMode =
                    Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
            // there is no playlist, and each step shows a toast naming the new mode.
            Playlist.RepeatMode repeatMode =
                playlist != null ? playlist.repeatMode : repeatModeOff();
            switch (repeatMode) {
            case OFF:
                repeatMode =
                    Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                repeatMode =
                    Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                repeatMode =
                    Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                break;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position comes from a row no longer in the adapter and is ignored.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast24709_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX",
                        position);
        // The playlist goes through the static slot before launching, and the episode screen is
        // started by IntentLauncher after the interstitial ad step.
        Podcast24709_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this,
                                  new IntentLauncher(this, intent));
    }

    /**
     * Builds the row's context menu. The group id names the action and the item id carries the row
     * position, which onContextItemSelected reads back. Remote downloadable items without a local
     * file get download, stream and transport entries based on cache status. Local or cached items
     * get play, pause, stop, rewind and delete, based on the playlist's playback state.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item =
                playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                if (item != null && item.isDownloadable() && !item.isLocalFile() &&
                    !audioCacheService.hasLocalFile(item.uri)) {
                    if (cacheOptionsEnabled) {
                        CacheItem.CacheStatus status =
                            audioCacheService.getStatus(item.uri);
                        // Downloading is offered unless the item is already queued, downloading,
                        // downloaded or playing. "Download and play" is also hidden while it
                        // streams.
                        boolean canDownload =
                            status != CacheItem.CacheStatus.QUEUED &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11,
                                         position,
                                         0,
                                         R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12,
                                     position,
                                     0,
                                     R.string.audio_context_menu_download);
                        }
                    }
                    boolean downloading =
                        audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (downloading) {
                        menu.add(13,
                                 position,
                                 0,
                                 R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus =
                        audioCacheService.getStatus(item.uri);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream =
                        streamStatus != CacheItem.CacheStatus.STREAMING &&
                        streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
                        streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
                        streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14,
                                 position,
                                 0,
                                 R.string.audio_context_menu_stream);
                    }
                    boolean listening =
                        audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
                    // This row is the playing one only when the service holds this playlist and
                    // the row is its current index.
                    boolean playing = listening &&
                        playlist.isCurrentIndex(position);
                    if (playing && audioService.isPlaying()) {
                        menu.add(16,
                                 position,
                                 0,
                                 R.string.audio_context_menu_pause);
                    }
                    if (playing &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17,
                                 position,
                                 0,
                                 R.string.audio_context_menu_stop);
                        if (audioService != null &&
                            audioService.getPosition() > 0) {
                            menu.add(18,
                                     position,
                                     0,
                                     R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18,
                                 position,
                                 0,
                                 R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean listening =
                        audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playing = listening &&
                        playlist.isCurrentIndex(position);
                    AudioService.PlaybackState playbackState =
                        playlist.playbackState;
                    // Play is offered unless this exact row is playing. Pause also covers the
                    // Preparing state, and stop covers any state except Stopped.
                    if (!playing || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15,
                                 position,
                                 0,
                                 R.string.audio_context_menu_play);
                    }
                    if (playing) {
                        if (playbackState == AudioService.PlaybackState.Playing ||
                            playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16,
                                     position,
                                     0,
                                     R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17,
                                     position,
                                     0,
                                     R.string.audio_context_menu_stop);
                        }
                        if (audioService != null &&
                            audioService.getPosition() > 0) {
                            menu.add(18,
                                     position,
                                     0,
                                     R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18,
                                 position,
                                 0,
                                 R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when a downloaded file exists for the item.
                    if (item != null && audioCacheService.hasLocalFile(item.uri)) {
                        menu.add(19,
                                 position,
                                 0,
                                 R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareAllowed) {
                menu.add(4,
                         position,
                         0,
                         R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position given when the menu was built. A -1 id did not come from
        // this menu and goes to the base class.
        int itemPosition = item.getItemId();
        if (itemPosition == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 stores the item as pending and shows the loading dialog. onPrepareDialog then
        // starts the matching info task.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemPosition);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_TRACK_LOADING);
                }
            }
            return true;
        }
        switch (groupId) {
        case 1:
            if (ringtoneAllowed) {
                // Each sound type needs the write-settings permission first and storage permission
                // second. Without the first, the settings round trip runs before
                // saveWithPermission.
                if (canWriteSettings()) {
                    saveWithPermission(SAVE_RINGTONE, itemPosition);
                } else {
                    requestWriteSettingsPermission(SAVE_RINGTONE, itemPosition);
                }
            }
            break;

        case 2:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    saveWithPermission(SAVE_NOTIFICATION, itemPosition);
                } else {
                    requestWriteSettingsPermission(SAVE_NOTIFICATION, itemPosition);
                }
            }
            break;

        case 3:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    saveWithPermission(SAVE_ALARM, itemPosition);
                } else {
                    requestWriteSettingsPermission(SAVE_ALARM, itemPosition);
                }
            }
            break;

        case 4:
            if (shareAllowed) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem =
                        playlist.getItem(itemPosition);
                    if (audioItem != null) {
                        // When describeTrack gives nothing, the app name is shared instead.
                        String title = describeTrack(audioItem);
                        if (title.length() == 0) {
                            title = getString(R.string.listening_to, AppUtils.getAppName(this, shareFallbackId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, title);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        case 11: // Download and play.
        {
            if (playlist == null) {
                break;
            }
            AudioItem audioItem =
                playlist.getItem(itemPosition);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                // A fresh request code gives this track its own PendingIntent. The cache service
                // is handed that intent to start playback after the download finishes.
                int requestCode = RequestCodes.next();
                PendingIntent autoPlayIntent =
                    createPlayPendingIntent(this,
                                            playlist,
                                            itemPosition,
                                            audioItem.title,
                                            requestCode);
                if (autoPlayIntent != null) {
                    if (audioCacheService != null) {
                        audioCacheService.startDownloadWithAutoplay(audioItem.uri,
                                                                    false,
                                                                    true,
                                                                    autoPlayIntent);
                    } else {
                        Intent intent =
                            new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                       null,
                                       getApplicationContext(),
                                       AudioCacheService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                        audioItem.uri);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
                                        true);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                        startService(intent);
                    }
                    Analytics.logEvent("Podcast", "Play", "Podcast24709");
                } else {
                    Toast.makeText(this,
                                   R.string.error_unable_to_start_audio_service,
                                   Toast.LENGTH_LONG).show();
                }
            }
            break;
        }

        case 12: // Download.
        {
            if (playlist == null) {
                break;
            }
            AudioItem audioItem =
                playlist.getItem(itemPosition);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                if (audioCacheService != null) {
                    audioCacheService.startDownload(audioItem.uri, false);
                } else {
                    Intent intent =
                        new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                   null,
                                   getApplicationContext(),
                                   AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                    audioItem.uri);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
                                    false);
                    startService(intent);
                }
            }
            break;
        }

        case 13: // Cancel download.
        {
            // Cancelling needs the bound cache service, because this action has no intent
            // fallback.
            if (playlist == null || audioCacheService == null) {
                break;
            }
            AudioItem audioItem =
                playlist.getItem(itemPosition);
            if (audioItem != null) {
                audioCacheService.cancelDownload(audioItem.uri);
            }
            break;
        }

        case 14: // Stream.
            // Intentional fall-through.

        case 15: // Play.
        {
            // Streaming and playing take the same path, and playTrack resumes from any stored
            // progress.
            playTrack(itemPosition);
            Analytics.logEvent("Podcast", "Play", "Podcast24709");
            break;
        }

        case 16: // Pause.
        {
            if (audioService == null || playlist == null) {
                break;
            }
            boolean listening =
                playlist.isSamePlaylist(audioService.getPlaylist());
            // Pause and stop act only on the row that is the current track of this playlist in the
            // service. Other rows do nothing.
            if (listening && playlist.isCurrentIndex(itemPosition)) {
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent intent =
                    new Intent(audioService.getPauseAction(),
                               null,
                               this,
                               audioService.getClass());
                startService(intent);
            }
            break;
        }

        case 17: // Stop.
        {
            if (audioService == null || playlist == null) {
                break;
            }
            boolean listening =
                playlist.isSamePlaylist(audioService.getPlaylist());
            if (listening && playlist.isCurrentIndex(itemPosition)) {
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent intent =
                    new Intent(audioService.getStopAction(),
                               null,
                               this,
                               audioService.getClass());
                startService(intent);
            }
            break;
        }

        case 18: // Seek to start.
        {
            if (audioService == null || playlist == null) {
                break;
            }
            boolean rewound = false;
            boolean listening =
                playlist.isSamePlaylist(audioService.getPlaylist());
            // Rewinding the current track seeks the player to 0 and clears its stored progress.
            // Any other row only has its stored progress cleared, so it next starts from the
            // beginning. The list redraws only when something was reset.
            if (listening && playlist.isCurrentIndex(itemPosition)) {
                audioService.playerType = 2;
                audioService.setActive(true);
                audioService.seekTo(0);
                if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(itemPosition), 0);
                }
                rewound = true;
            } else if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(itemPosition), 0);
                rewound = true;
            }
            if (rewound) {
                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            break;
        }

        case 19: // Delete.
        {
            if (playlist == null) {
                break;
            }
            AudioItem audioItem =
                playlist.getItem(itemPosition);
            if (audioItem != null) {
                if (audioCacheService != null) {
                    // Without a bound cache service, deletion goes to the service as a DELETE
                    // intent. Its DELETED broadcast then produces the toast in the receiver.
                    audioCacheService.deleteItem(audioItem.uri);
                } else {
                    Intent intent =
                        new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                   null,
                                   getApplicationContext(),
                                   AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                    audioItem.uri);
                    startService(intent);
                }
            }
            break;
        }

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        // The info layout is inflated once per created dialog and kept in trackInfoView. Both OK
        // and cancel clear showingTrackInfo, so a later recreation does not show it again.
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
            dialog = builder.create();
            break;
        case DIALOG_TRACK_LOADING:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the loading dialog cancels the running task and removes the dialog.
            // removeDialog drops the cached instance, so the next showDialog builds it again.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_LOADING);
                        }
                    }
                });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Each section's heading, divider line and text are shown only when its field is
            // non-empty, and are otherwise set to GONE so no empty heading remains.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = null;
                View lineView = null;
                View headingView = null;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title is replaced by the track_has_no_title string.
                    String title =
                        (trackInfoTitle == null ||
                         trackInfoTitle.length() == 0) ?
                        getString(R.string.track_has_no_title) :
                        trackInfoTitle;
                    textView.setText(title);
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout has sized the scroll
                            // view. Scrolling earlier would be clamped to 0.
                            scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_TRACK_LOADING:
        {
            // The loading dialog starts the fetch for the pending item. With no pending item, it
            // removes itself through the handler.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream whose last status query failed is not queried again, and the empty
                    // info is shown at once.
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        StreamInfoTask task = new StreamInfoTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 trackInfo) {
                                    // Remember a stream whose status page could not be read.
                                    lastBadHtml = (trackInfo == null) ? audioItem.uri : null;
                                    showTrackInfo(audioItem, trackInfo);
                                }
                            });
                        pendingTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    // File items share one listener that copies the tag fields and posts the
                    // dialog switch through the handler. A missing title falls back to the item's
                    // own title.
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                final String title = info.title;
                                final String album = info.album;
                                final String artist = info.artist;
                                final String year = info.year;
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_TRACK_LOADING);
                                                trackInfoTitle =
                                                    (title != null && title.length() > 0) ?
                                                    title : audioItem.title;
                                                trackInfoAlbum = album;
                                                trackInfoArtist = artist;
                                                trackInfoYear = year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = audioItem.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(DIALOG_TRACK_INFO);
                                            }
                                        });
                                }
                            }
                        };
                    // Asset items are read from the packaged assets. The playlist folder, when
                    // non-empty, is prefixed as a directory, for example folder "audio" and uri
                    // "a.mp3" open "audio/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String filename =
                                audioItem.uri;
                            String folderName =
                                playlist != null ? playlist.folder : null;
                            if (folderName != null &&
                                !"".equals(folderName)) {
                                filename = folderName + "/" + filename;
                            }
                            task.execute(getAssets().openFd(filename));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_LOADING);
                                            fillTrackInfo(audioItem, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                            }
                        }
                    } else {
                        // Any other item is fetched remotely by its uri.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        pendingTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_LOADING);
                            }
                        });
                }
            }
            break;
        }
        }
    }

    /**
     * Receives AudioService from its binder. When the service already has a non-empty copy of this
     * same playlist, that instance is adopted so the two share state. When it has none, or an
     * empty one, this playlist is handed over. A cache sync and any pending auto-play follow.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                // The binder holds a reference to the service, and get() retrieves it.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                playerBound = true;
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 2;
                            audioService.setActive(usesCache());
                            PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setActive(usesCache());
                    }
                    cacheTask = new CacheSyncTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }
                    // A requested track index takes priority over the general auto-play flag, and
                    // both are cleared so auto-play happens once.
                    if (autoPlayIndex >= 0) {
                        playTrack(autoPlayIndex);
                        autoPlayIndex = -1;
                        autoPlayPending = false;
                    } else {
                        if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                }
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Only the bound flag is reset. The audioService field keeps its last value until
                // onDestroy.
                playerBound = false;
            }
        };

    /**
     * Receives AudioCacheService, selects the shared cache and merges this podcast's cache file,
     * hands the service to the adapter and runs a sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24709_cache.dat");
                // The player is marked active only when it plays this playlist.
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
                PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCache(audioCacheService);
                }
                cacheTask = new CacheSyncTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                // On an unexpected disconnect, the adapter loses its cache, so rows stop reading
                // download state until the service reconnects.
                cacheSnapshot = null;
                PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCache((CacheSnapshot) null);
                }
            }
        };

    /**
     * Each tick flips the current-time label between visible and invisible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility((blinkVisible) ?
                                                  View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Polls the service position into the seek bar and time label. A -1 position shows "0:00".
     * While playing, it re-posts itself every 1000 ms through the seek bar and otherwise stops.
     */
    private Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService == null) {
                    return;
                }
                if (seekBar != null) {
                    int position =
                        audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView =
                                (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView =
                                (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
            }
        };

    @Override
    protected final void onPositionChanged(int position, int offset) {
        // -1 reports are skipped, so the last real position is kept.
        if (position != -1) {
            lastReportedPosition = position;
        }
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        // The base activity reads the list of activity class names from this array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24709_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The shared gate decides ad visibility, with "none" passed as the context value.
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        // Every screen of this type uses the shared audio_main layout, which holds the recycler,
        // the track title and the ad container.
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // The banner is reloaded into the content ad container after the base class loads its ads.
        AdLoader.loadBanner(this, (LinearLayout)
                                  findViewById(R.id.contentAdLayout));
    }
}
